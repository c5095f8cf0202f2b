/*
 * Closes the image preview by clearing its bitmap and setting the scale to 1 and the offset to
 * zero, so a later preview starts unzoomed.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetPreview(
    private val previewImage: MutableState<Bitmap?>,
    private val previewScale: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() = run {
        previewImage.value = null; previewScale.value = 1f; previewOffset.value = Offset.Zero
    }

}

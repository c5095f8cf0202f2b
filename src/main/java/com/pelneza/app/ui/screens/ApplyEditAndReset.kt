/*
 * Puts the captured bitmap into the edit state and closes the preview, setting scale back to 1 and
 * offset to zero so the next preview opens unzoomed and centred.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ApplyEditAndReset(
    private val bmp: Bitmap,
    private val editImage: MutableState<Bitmap?>,
    private val previewImage: MutableState<Bitmap?>,
    private val previewScale: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() = run {
        editImage.value = bmp; previewImage.value = null; previewScale.value = 1f; previewOffset.value = Offset.Zero
    }

}

/*
 * Closes the preview and resets its scale and offset, but only when the scale is at or just above
 * 1. Otherwise the call changes nothing.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetPreviewIfNotZoomed(
    private val previewScale: MutableState<Float>,
    private val previewImage: MutableState<Bitmap?>,
    private val previewOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() = run {
        // Closes the preview only while it is not zoomed in
        if (previewScale.value <= 1.01f) {
            previewImage.value = null
            previewScale.value = 1f
            previewOffset.value = Offset.Zero
        }
    }

}

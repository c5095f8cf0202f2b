/*
 * Applies each transform gesture to the preview state. Zoom multiplies the scale and pan adds to
 * the offset, while centroid and rotation are ignored.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PreviewTransformHandler(
    private val previewScale: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) = run {
        // Clamped to the range 1 to 5: a scale of 4 times a zoom of 1.5 gives 6, which is stored
        // as 5.
        previewScale.value = (previewScale.value * zoom).coerceIn(1f, 5f)
        previewOffset.value = previewOffset.value + pan
    }

}

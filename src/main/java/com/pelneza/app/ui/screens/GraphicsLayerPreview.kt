/*
 * Copies the shared preview scale and offset onto a graphics layer. It scales both axes by the
 * same factor and translates by the offset, so the drawn image follows the gesture state.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class GraphicsLayerPreview(
    private val previewScale: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) = run {
        layer.scaleX = previewScale.value
        layer.scaleY = previewScale.value
        layer.translationX = previewOffset.value.x
        layer.translationY = previewOffset.value.y
    }

}

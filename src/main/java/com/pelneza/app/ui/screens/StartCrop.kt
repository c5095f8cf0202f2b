/*
 * Enters crop mode with the tool cleared and sets a default crop rectangle in image coordinates.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class StartCrop(
    private val imgW: Float,
    private val imgH: Float,
    private val cropModeState: MutableState<Boolean>,
    private val toolState: MutableState<EditorTool>,
    private val cropRectState: MutableState<Rect?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // The rectangle is inset 10% on every side, so a 1000x500 image gets Rect(100, 50, 900,
        // 450).
        cropModeState.value = true; toolState.value = EditorTool.NONE
            // Default crop = centered 80% region.
            cropRectState.value = Rect(imgW * 0.1f, imgH * 0.1f, imgW * 0.9f, imgH * 0.9f)
    }
}

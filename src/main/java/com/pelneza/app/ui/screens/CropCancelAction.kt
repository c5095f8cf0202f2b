/*
 * Leaves crop mode without cropping by clearing the mode flag and the pending rectangle and
 * resetting the tool to NONE, leaving the bitmap untouched.
 */
package com.pelneza.app.ui.screens

internal class CropCancelAction(
    private val cropMode: androidx.compose.runtime.MutableState<Boolean>,
    private val cropRect: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect?>,
    private val tool: androidx.compose.runtime.MutableState<EditorTool>
) : Function0<Unit> {
    override fun invoke(
    ) {
        cropMode.value = false; cropRect.value = null; tool.value = EditorTool.NONE
    }
}

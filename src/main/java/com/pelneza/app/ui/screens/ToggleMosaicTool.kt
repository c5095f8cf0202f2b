/*
 * Toggles mosaic: if mosaic is active it goes to none, and any other tool, including none, becomes
 * mosaic.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleMosaicTool(
    private val toolState: MutableState<EditorTool>,
) : () -> Unit {
    override fun invoke(): Unit { toolState.value = if (toolState.value == EditorTool.MOSAIC) EditorTool.NONE else EditorTool.MOSAIC }
}

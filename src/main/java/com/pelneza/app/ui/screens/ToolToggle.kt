/*
 * Toggles drawing, so DRAW goes to NONE and any other tool, including NONE, goes to DRAW.
 */
package com.pelneza.app.ui.screens

internal class ToolToggle(
    private val tool: androidx.compose.runtime.MutableState<EditorTool>
) : Function0<Unit> {
    override fun invoke(
    ) {
        tool.value = if (tool.value == EditorTool.DRAW) EditorTool.NONE else EditorTool.DRAW
    }
}

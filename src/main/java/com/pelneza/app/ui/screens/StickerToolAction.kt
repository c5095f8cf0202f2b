/*
 * Switches to the sticker tool and opens the emoji panel in one step, setting the tool first.
 */
package com.pelneza.app.ui.screens

internal class StickerToolAction(
    private val tool: androidx.compose.runtime.MutableState<EditorTool>,
    private val showEmojiPanel: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(
    ) {
        tool.value = EditorTool.STICKER
        showEmojiPanel.value = true
    }
}

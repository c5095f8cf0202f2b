/*
 * Hides the text input and resets the active tool to none without committing whatever draft was
 * typed.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissTextInput(
    private val showTextInputState: MutableState<Boolean>,
    private val toolState: MutableState<EditorTool>,
) : () -> Unit {
    override fun invoke(): Unit { showTextInputState.value = false; toolState.value = EditorTool.NONE }
}

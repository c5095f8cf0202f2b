/*
 * Switches to the text tool and opens the input with an empty draft, so earlier text never carries
 * over.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectTextTool(
    private val toolState: MutableState<EditorTool>,
    private val textDraftState: MutableState<String>,
    private val showTextInputState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit { toolState.value = EditorTool.TEXT; textDraftState.value = ""; showTextInputState.value = true }
}

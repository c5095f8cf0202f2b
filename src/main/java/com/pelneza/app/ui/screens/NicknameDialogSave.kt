/*
 * Passes the dialog's current text, trimmed of leading and trailing whitespace, to the save
 * callback.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NicknameDialogSave(
    private val onSave: (String) -> Unit,
    private val textState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSave(textState.value.trim())
    }
}

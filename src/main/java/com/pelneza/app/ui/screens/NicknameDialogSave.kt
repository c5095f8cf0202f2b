package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private class NicknameDialogSave(
    private val onSave: (String) -> Unit,
    private val textState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Trimming happens only here, so whitespace-only input arrives as "".
        onSave(textState.value.trim())
    }
}

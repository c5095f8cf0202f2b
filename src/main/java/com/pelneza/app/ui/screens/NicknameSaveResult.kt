/*
 * Applies the result of saving a nickname: the message always goes to the toast state, while only
 * success stores the new name and closes the dialog, so failure leaves it open.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NicknameSaveResult(
    private val newName: String,
    private val toastState: MutableState<String>,
    private val nicknameState: MutableState<String>,
    private val showNickDialogState: MutableState<Boolean>,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        toastState.value = message
        if (success) {
            nicknameState.value = newName
            showNickDialogState.value = false
        }
    }
}

/*
 * Closes the nickname dialog by clearing its shared visibility flag, without saving any input.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissNicknameDialogAction(private val showNicknameDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNicknameDialog.value = false
    }
}

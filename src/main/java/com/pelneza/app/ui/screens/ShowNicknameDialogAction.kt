/*
 * Callback that opens the nickname dialog by setting the shared showNicknameDialog state to true.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowNicknameDialogAction(private val showNicknameDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNicknameDialog.value = true
    }
}

/*
 * Callback that opens the invite dialog by setting the shared showInviteDialog state to true.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowInviteDialogAction(private val showInviteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showInviteDialog.value = true
    }
}

/*
 * Callback that opens the remove dialog by setting the shared showRemoveDialog state to true.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowRemoveDialogAction(private val showRemoveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRemoveDialog.value = true
    }
}

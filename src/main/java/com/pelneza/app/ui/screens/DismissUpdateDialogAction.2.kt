package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissUpdateDialogAction(private val showUpdateDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only hides the dialog; update info and errors are left unchanged.
     */
    override fun invoke() {
        showUpdateDialog.value = false
    }
}

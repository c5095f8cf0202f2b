/*
 * Callback that closes the update dialog by clearing its shared visibility flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissUpdateDialogAction(
    private val showUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}

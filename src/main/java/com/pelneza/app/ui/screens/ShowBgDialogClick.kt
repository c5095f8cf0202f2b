/*
 * Click callback that only sets the shared background-dialog flag to true.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowBgDialogClick(
    private val showBgDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        showBgDialog.value = true
    }
}

/*
 * Close action that only sets showBgDialog to false and leaves the selected color as it is.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class HideBgColorDialog(
    private val showBgDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBgDialog.value = false
    }
}

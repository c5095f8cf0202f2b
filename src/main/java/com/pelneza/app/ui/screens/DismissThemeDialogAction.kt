/*
 * Callback that hides the theme dialog by setting its shared visibility flag to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissThemeDialogAction(
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showThemeDialog.value = false
    }
}

/*
 * Callback that shows the theme dialog by setting its shared visibility flag to true.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenThemeDialogAction(
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showThemeDialog.value = true
    }
}

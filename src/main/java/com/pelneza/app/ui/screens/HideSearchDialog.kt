/*
 * Dismiss action for the search dialog that only sets showSearchDialog to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class HideSearchDialog(
    private val showSearchDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSearchDialog.value = false
    }
}

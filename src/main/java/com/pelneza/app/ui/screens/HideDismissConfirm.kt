/*
 * A callback that hides the dismiss confirmation by clearing its shared visibility flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class HideDismissConfirm(private val showDismissConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDismissConfirm.value = false
    }
}

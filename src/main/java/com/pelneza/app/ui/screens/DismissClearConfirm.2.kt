package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closing the clear confirmation this way hides it and clears nothing.
 */
private class DismissClearConfirm(private val showClearConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showClearConfirm.value = false }
}

/*
 * Callback that closes the leave confirmation by setting the shared showLeaveConfirm state to
 * false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissLeaveConfirmAction(private val showLeaveConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = false
    }
}

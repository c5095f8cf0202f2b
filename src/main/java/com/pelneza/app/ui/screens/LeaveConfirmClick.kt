/*
 * Click callback that only sets the shared leave-confirmation flag to true and never resets it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class LeaveConfirmClick(
    private val showLeaveConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        showLeaveConfirm.value = true
    }
}

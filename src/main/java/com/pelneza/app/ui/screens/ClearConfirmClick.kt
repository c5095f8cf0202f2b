/*
 * Click callback that only sets the shared clear-confirmation flag to true and never resets it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearConfirmClick(
    private val showClearConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        showClearConfirm.value = true
    }
}

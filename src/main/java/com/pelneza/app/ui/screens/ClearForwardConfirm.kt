/*
 * A no-argument callback that sets the pending forward target back to null.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearForwardConfirm(
    private val fwdConfirm: MutableState<ForwardTarget?>,
) : () -> Unit {
    override fun invoke() {
        fwdConfirm.value = null
    }

}

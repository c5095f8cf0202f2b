/*
 * A no-argument callback that sets the forward picker's visibility state to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideForwardPicker(
    private val showForwardPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showForwardPicker.value = false
    }

}

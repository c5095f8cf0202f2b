/*
 * Writes the chosen option into the shared visibility state and then closes the picker, so one tap
 * both selects and dismisses.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectVisibilityAction(
    private val option: String,
    private val visibilityState: MutableState<String>,
    private val showVisibilityPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setVisibilityValue(visibilityState, option)
        setShowVisibilityPicker(showVisibilityPickerState, false)
    }
}

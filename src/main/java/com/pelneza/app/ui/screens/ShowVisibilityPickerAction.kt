/*
 * Opens the visibility picker by writing true into its shared show flag on invoke.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowVisibilityPickerAction(
    private val showVisibilityPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowVisibilityPicker(showVisibilityPickerState, true)
    }
}

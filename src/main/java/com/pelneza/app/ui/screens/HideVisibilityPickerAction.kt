/*
 * Closes the visibility picker by writing false into its shared show flag when invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideVisibilityPickerAction(
    private val showVisibilityPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowVisibilityPicker(showVisibilityPickerState, false)
    }
}

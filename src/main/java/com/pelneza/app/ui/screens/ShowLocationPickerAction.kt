/*
 * Opens the location picker by setting its shared show flag to true when invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLocationPickerAction(
    private val showLocationPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowLocationPicker(showLocationPickerState, true)
    }
}

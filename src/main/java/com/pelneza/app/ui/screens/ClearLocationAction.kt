/*
 * Clears the chosen location by writing null into the shared location state when invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.MomentLocation

internal class ClearLocationAction(
    private val locationState: MutableState<MomentLocation?>
) : () -> Unit {
    override fun invoke() {
        setLocationValue(locationState, null)
    }
}

/*
 * Handles picking one gender option: it updates the on-screen state, persists the choice through
 * ChatProfilePrefs, then closes the gender dialog, in that order.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.util.ChatProfilePrefs

internal class GenderOptionClick(
    private val gender: String,
    private val genderState: MutableState<String>,
    private val showGenderDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        genderState.value = gender
        ChatProfilePrefs.setGender(gender)
        showGenderDialogState.value = false
    }
}

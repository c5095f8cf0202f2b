/*
 * Stores each edited phone value in the state that the save action later reads.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class PhoneInputChangeHandler(private val phoneInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneInput.value = value
    }
}

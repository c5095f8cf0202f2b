/*
 * Stores phone edits into shared state; longer input is cut to 32 characters.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UserEditPhoneChange(private val phone: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        phone.value = value.take(32)
    }
}

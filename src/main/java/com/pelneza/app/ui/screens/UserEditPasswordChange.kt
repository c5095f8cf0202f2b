/*
 * Stores password edits into shared state, cutting input past 64 characters.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UserEditPasswordChange(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value.take(64)
    }
}

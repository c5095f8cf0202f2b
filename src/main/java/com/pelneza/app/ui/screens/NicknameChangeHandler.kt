/*
 * Copies each edit of the nickname field into shared state, without filtering or trimming it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NicknameChangeHandler(private val nicknameInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        nicknameInput.value = value
    }
}

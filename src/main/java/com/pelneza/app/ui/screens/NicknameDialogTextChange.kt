/*
 * Stores edited nickname text, keeping at most its first 32 characters, so longer input is cut.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NicknameDialogTextChange(private val textState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        textState.value = value.take(32)
    }
}

/*
 * Stores edited text, keeping at most its first 64 characters.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class TextInputChange(private val textState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        textState.value = value.take(64)
    }
}

/*
 * Stores edited text in the shared state. Input longer than 1000 characters is dropped, and the
 * previous text stays.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateTextAction(
    private val textState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 1000) setTextValue(textState, it)
    }
}

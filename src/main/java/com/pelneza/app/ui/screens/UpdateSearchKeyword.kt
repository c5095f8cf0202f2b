/*
 * Text-change handler that copies each new input into keyword, which later searches read.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class UpdateSearchKeyword(
    private val keyword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        keyword.value = text
    }
}

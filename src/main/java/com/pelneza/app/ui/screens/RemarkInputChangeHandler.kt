/*
 * Stores each edited remark value in the state that the save action later reads.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class RemarkInputChangeHandler(private val remarkInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        remarkInput.value = value
    }
}

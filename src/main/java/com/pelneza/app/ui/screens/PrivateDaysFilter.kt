package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PrivateDaysFilter(private val privateDays: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep digits only, at most four of them
        val clean = it.filter { c -> c.isDigit() }
        // Pasted text is cleaned too, e.g. "1a2345" becomes "1234".
        privateDays.value = clean.take(4)
    }
}

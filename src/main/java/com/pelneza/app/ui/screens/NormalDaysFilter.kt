package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NormalDaysFilter(private val normalDays: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep digits only, at most four of them
        val clean = it.filter { c -> c.isDigit() }
        // Non-digit input leaves an empty string, which saving then treats as 90.
        normalDays.value = clean.take(4)
    }
}

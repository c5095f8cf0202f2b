package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only truncates, for example an 8-character paste keeps its first 7 characters. The format check
 * happens in ClearMonthClick.
 */
class MonthInputLimiter(private val monthInput: MutableState<String>) : (String) -> Unit {
                override fun invoke(value: String) {
                    // Keep at most the length of "YYYY-MM"
                    monthInput.value = value.take(7)
                }
            }

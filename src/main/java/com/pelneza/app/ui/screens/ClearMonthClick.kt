/*
 * Checks the typed month before opening the clear-month confirmation; if the text does not match,
 * it only shows a format toast.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class ClearMonthClick(
                private val onToast: (String) -> Unit,
                private val monthInput: MutableState<String>,
                private val confirmClearMonth: MutableState<Boolean>
            ) : () -> Unit {
                override fun invoke() {
                    // The check is on shape only, so a month of 99 passes while a single-digit
                    // month fails.
                    if (!Regex("""^\d{4}-\d{2}$""").matches(monthInput.value)) {
                onToast("月份格式应为 YYYY-MM")
                return
            }
            confirmClearMonth.value = true
                }
            }

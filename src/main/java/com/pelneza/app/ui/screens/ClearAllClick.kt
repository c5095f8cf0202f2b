/*
 * Click handler that only sets the clear-all confirmation flag to true; no deletion happens here.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class ClearAllClick(private val confirmClearAll: MutableState<Boolean>) : () -> Unit {
                override fun invoke() {
                    confirmClearAll.value = true
                }
            }

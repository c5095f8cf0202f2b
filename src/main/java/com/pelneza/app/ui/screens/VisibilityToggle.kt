/*
 * Click handler that inverts a MutableState<Boolean> each time it is invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class VisibilityToggle(private val visible: MutableState<Boolean>) : () -> Unit {
                override fun invoke() {
                    visible.value = !visible.value
                }
            }

/*
 * Sets the shared clear-confirmation flag to false whenever it is invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissClearConfirm(private val showClearConfirm: MutableState<Boolean>) : () -> Unit { override fun invoke() { showClearConfirm.value = false } }

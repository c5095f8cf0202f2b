/*
 * Closes the group call menu by writing false to its shared flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private class DismissGroupCallMenu(private val showGroupCallMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { showGroupCallMenu.value = false } }

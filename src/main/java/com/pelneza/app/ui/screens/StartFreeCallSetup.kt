/*
 * Moves from the call menu to the member picker in "free" mode: it closes the menu, sets the mode,
 * and empties the earlier selection before opening the picker.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private class StartFreeCallSetup(private val showGroupCallMenu: MutableState<Boolean>, private val groupCallMode: MutableState<String>, private val selectedCallMembers: MutableState<Set<Int>>, private val showMemberPick: MutableState<Boolean>) : () -> Unit { override fun invoke() { showGroupCallMenu.value = false; groupCallMode.value = "free"; selectedCallMembers.value = mutableSetOf(); showMemberPick.value = true } }

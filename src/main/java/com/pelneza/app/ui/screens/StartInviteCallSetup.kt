package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Same order as the free setup but with mode "invite"; the selection always restarts empty.
 */
private class StartInviteCallSetup(private val showGroupCallMenu: MutableState<Boolean>, private val groupCallMode: MutableState<String>, private val selectedCallMembers: MutableState<Set<Int>>, private val showMemberPick: MutableState<Boolean>) : () -> Unit { override fun invoke() { showGroupCallMenu.value = false; groupCallMode.value = "invite"; selectedCallMembers.value = mutableSetOf(); showMemberPick.value = true } }

/*
 * Closes the member picker, then starts a group call only if at least one member is selected,
 * passing the stored mode, the video flag and a list copy of the selected ids.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * The group name falls back to a fixed label when there is no current group or it has no name.
 */
private class StartGroupCall(private val groupId: Int, private val viewModel: ChatViewModel, private val showMemberPick: MutableState<Boolean>, private val selectedCallMembers: MutableState<Set<Int>>, private val groupCallMode: MutableState<String>, private val groupCallVideo: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMemberPick.value = false; if (selectedCallMembers.value.isNotEmpty()) { GroupCallManager.startCall(groupId, viewModel.currentGroup?.name ?: "群语音", groupCallMode.value, selectedCallMembers.value.toList(), groupCallVideo.value) } } }

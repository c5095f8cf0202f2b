/*
 * Toggles one member in the call selection: a selected member is removed, and an unselected one is
 * added only while the selection is below the limit for the current call type.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.ChatMember

private class ToggleMemberSelection(private val member: ChatMember, private val selectedCallMembers: MutableState<Set<Int>>, private val groupCallVideo: MutableState<Boolean>) : () -> Unit { override fun invoke() {
    // Each change assigns a new set copy instead of mutating the old one; with 3 members selected
    // for video, tapping a fourth does nothing.
    if (selectedCallMembers.value.contains(member.id)) selectedCallMembers.value = selectedCallMembers.value.toMutableSet().apply { remove(member.id) }
    // Video calls allow fewer selected members than voice calls
    else if (selectedCallMembers.value.size < (if (groupCallVideo.value) 3 else 7)) selectedCallMembers.value = selectedCallMembers.value.toMutableSet().apply { add(member.id) }
} }

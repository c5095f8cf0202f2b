/*
 * Adds or removes one member's id in the shared invite selection set.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.ChatMember

internal class ToggleInviteMember(
    private val member: ChatMember,
    private val inviteSelected: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set rather than mutating the old one, so the state change is observed;
        // e.g. {1, 2} with id 2 becomes {1}.
        inviteSelected.value = if (inviteSelected.value.contains(member.id)) inviteSelected.value - member.id else inviteSelected.value + member.id
    }
}

/*
 * Closes the invite picker, then sends the selected member ids to GroupCallManager as a list.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.call.GroupCallManager

internal class InviteConfirmAction(
    private val showInvitePick: MutableState<Boolean>,
    private val inviteSelected: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        showInvitePick.value = false
        // An empty selection only closes the picker and sends no invite.
        if (inviteSelected.value.isNotEmpty()) {
            GroupCallManager.inviteMembers(inviteSelected.value.toList())
        }
    }
}

/*
 * Loads group members not yet active or invited in the current group call, then opens the invite
 * picker with nothing selected.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.model.ChatMember
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

suspend fun loadInviteCandidates(
    inviteCandidates: MutableState<List<ChatMember>>,
    inviteSelected: MutableState<Set<Int>>,
    showInvitePick: MutableState<Boolean>
) {
    val token = AuthManager.chatToken ?: return
    // Stops silently without a chat token or with a groupId of zero or below.
    val groupId = GroupCallManager.groupId.takeIf { it > 0 } ?: return
    // Any failure is swallowed, leaving all three states unchanged.
    runCatching {
        val members = ChatApiClient.fetchGroupDetail(token, groupId).first
        val activeIds = GroupCallManager.members.values
            .filter { it.status == "active" || it.status == "invited" }
            .map { it.userId }.toSet()
        inviteCandidates.value = members.filter { it.id !in activeIds }
        inviteSelected.value = emptySet()
        showInvitePick.value = true
    }
}

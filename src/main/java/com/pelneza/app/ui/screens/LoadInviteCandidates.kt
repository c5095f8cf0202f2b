package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.model.ChatMember
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

private suspend fun loadInviteCandidates(
    inviteCandidates: MutableState<List<ChatMember>>,
    inviteSelected: MutableState<Set<Int>>,
    showInvitePick: MutableState<Boolean>
) {
    // A missing token or a non-positive group id leaves all state untouched.
    val token = AuthManager.chatToken ?: return
    val groupId = GroupCallManager.groupId
    if (groupId <= 0) return
    // Failures are swallowed, and the three states change only after the fetch succeeds, so the
    // picker never opens on error.
    runCatching {
        val (allMembers, _) = ChatApiClient.fetchGroupDetail(token, groupId)
        // Group members already in the call or already invited are not offered again.
        val inSession = GroupCallManager.members.values
            .filter { it.status == "active" || it.status == "invited" }
            .map { it.userId }
            .toSet()
        inviteCandidates.value = allMembers.filter { it.id !in inSession }
        inviteSelected.value = emptySet()
        showInvitePick.value = true
    }
}

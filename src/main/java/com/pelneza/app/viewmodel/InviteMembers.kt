package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.inviteMembers(t: String, groupId: Int, memberIds: List<Int>) {
    try {
        ChatApiClient.inviteMembers(t, groupId, memberIds)
        // Members reload only after a successful invite; failures set connectionError instead.
        loadMembers(groupId)
    } catch (e: Exception) {
        connectionError = "邀请失败: ${e.message}"
    }
}

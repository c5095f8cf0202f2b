package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.inviteMembers(t: String, groupId: Int, memberIds: List<Int>) {
    try {
        // Failures only set connectionError; nothing is refreshed or rethrown here.
        ChatApiClient.inviteMembers(t, groupId, memberIds)
    } catch (e: Exception) {
        connectionError = "邀请失败: ${e.message}"
    }
}

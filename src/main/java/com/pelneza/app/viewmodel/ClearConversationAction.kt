package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.clearConversationAction(t: String, groupId: Int, onDone: (Boolean) -> Unit) {
    try {
        ChatApiClient.clearMineConversation(t, groupId)
        // Only the open group's list is emptied; other groups keep their loaded messages.
        if (currentGroup?.id == groupId) {
            messages = emptyList()
            hasMore = false
        }
        onDone(true)
    } catch (_: Exception) {
        onDone(false)
    }
}

package com.pelneza.app.viewmodel

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.clearConversationAction(t: String, groupId: Int, onDone: (Boolean) -> Unit) {
    try {
        ChatApiClient.clearMineConversation(t, groupId)
        // The cache goes too, or the room shows it again when it reopens; the open group's list is emptied.
        appContext?.let { try { ChatLocalDb.getInstance(it).deleteGroupMessages(groupId) } catch (_: Exception) {} }
        if (currentGroup?.id == groupId) {
            messages = emptyList()
            hasMore = false
        }
        onDone(true)
    } catch (_: Exception) {
        onDone(false)
    }
}

/*
 * Dissolves a group on the server and, only if that succeeds, clears it from the open chat,
 * messages, conversations and local database, then refreshes groups and conversations.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.network.ChatApiClient

suspend fun ChatViewModel.dismissGroup(t: String, groupId: Int, onDone: (() -> Unit)?) {
    try {
        ChatApiClient.dismissGroup(t, groupId)
        if (currentGroup?.id == groupId) {
            currentGroup = null; currentPeerUserId = 0; messages = emptyList(); hasMore = false
        }
        // 本地清理
        messages = messages.filter { it.groupId != groupId }
        conversations = conversations.filter { it.id != groupId }
        appContext?.let { try { ChatLocalDb.getInstance(it).deleteGroupMessages(groupId) } catch (_: Exception) {} }
        refreshGroups(); refreshConversations()
        onDone?.invoke()
    } catch (e: Exception) {
        // On failure no local state changes, onDone is skipped and the error goes to
        // connectionError.
        connectionError = "dissolve failed: ${e.message}"
    }
}

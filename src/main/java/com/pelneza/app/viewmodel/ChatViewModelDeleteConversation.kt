/*
 * Ends a conversation on the server (delete the friend if private, otherwise leave the group),
 * then clears its local messages and list entry even when the request failed.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.model.Conversation
import com.pelneza.app.network.ChatApiClient

/** 删除会话：私聊=删好友，群聊=退群 */
suspend fun ChatViewModel.deleteConversation(conv: Conversation, t: String, onDone: (Boolean) -> Unit) {
    var ok = false
    try {
        if (conv.isPrivate) {
            // 私聊：删除好友
            val peer = conv.members.firstOrNull()?.userId ?: 0
            ChatApiClient.deleteFriend(t, peer)
        } else {
            // 群聊：退出群聊
            ChatApiClient.leaveGroup(t, conv.id)
        }
        ok = true
    } catch (_: Exception) {
        ok = false
    }
    appContext?.let { try { ChatLocalDb.getInstance(it).deleteGroupMessages(conv.id) } catch (_: Exception) {} }
    // 不论 HTTP 结果，都从列表移除（乐观更新）
    conversations = conversations.filter { it.id != conv.id }
    // If the removed conversation is open, its messages are cleared and paging stops.
    if (currentGroup?.id == conv.id) { messages = emptyList(); hasMore = false }
    // ok reflects only the server call; local cleanup has already happened either way.
    onDone(ok)
}

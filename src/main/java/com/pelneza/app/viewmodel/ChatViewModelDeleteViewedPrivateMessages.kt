/*
 * Deletes each viewed private message on the server, ignoring errors, and records its id with a
 * time text in destroyedMessages before filtering the list.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient

suspend fun ChatViewModel.deleteViewedPrivateMessages(viewed: List<ChatMessage>, t: String) {
    // 私密消息立即删除服务器数据，不在 UI 显示
    viewed.forEach { msg ->
        try { ChatApiClient.deleteMessage(t, msg.id) } catch (_: Exception) {}
        destroyedMessages = destroyedMessages + (msg.id to destroyedTimeText())
    }
    // Removes every viewed private message in the list, not only those passed in.
    messages = messages.filter { m ->
        !(m.isPrivate && m.privateViewed)  // 移除已查看的私密消息
    }
    refreshConversations()  // 刷新摘要 → 会话列表移除该私密消息
}

/*
 * Removes a conversation for the current user by clearing it on the server, deleting its local
 * messages and dropping it from the list, then reports whether the server call succeeded.
 */
package com.pelneza.app.viewmodel

import android.content.Context

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.model.Conversation
import com.pelneza.app.network.ChatApiClient

/**
 * 服务端清空当前用户在该群的消息 + 本地 DB 删除 + 从列表移除
 */
suspend fun removeConversationLocal(t: String, conv: Conversation, model: ChatViewModel, onDone: (Boolean) -> Unit = RemoveConversationLocalDone) {
    // A server failure is swallowed so local cleanup still runs; only onDone sees it.
    val serverOk = try { ChatApiClient.clearMineConversation(t, conv.id); true } catch (_: Exception) { false }
    model.appContext?.let { ctx: Context ->
        try { ChatLocalDb.getInstance(ctx).deleteGroupMessages(conv.id) } catch (_: Exception) { }
    }
    model.conversations = model.conversations.filter { it.id != conv.id }
    if (model.currentGroup?.id == conv.id) { model.messages = emptyList(); model.hasMore = false }
    onDone(serverOk)
}

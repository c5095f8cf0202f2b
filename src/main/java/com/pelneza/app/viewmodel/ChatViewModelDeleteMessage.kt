/*
 * Deletes one message on the server, then removes it from the message list, local database and
 * socket manager and refreshes conversations; server errors other than already-gone stop before
 * any local change.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.network.ChatApiClient

suspend fun ChatViewModel.deleteMessage(
    t: String,
    messageId: Int,
    onResult: ((Boolean, String) -> Unit)?,
    gid: Int,
) {
    try {
        ChatApiClient.deleteMessage(t, messageId)
        // 服务端删除成功，继续本地清理
    } catch (e: Exception) {
        // The not-found case is detected only by "404" or "410" appearing in the exception text.
        val msg = e.message ?: ""
        // 消息已不存在（404/410）时继续本地删除，其他错误直接返回失败
        if (!msg.contains("404") && !msg.contains("410")) {
            onResult?.invoke(false, msg)
            return
        }
    }
    // 删除成功或消息已不存在，清理本地状态
    messages = messages.filter { it.id != messageId }
    try { appContext?.let { ChatLocalDb.getInstance(it).deleteMessageById(gid, messageId) } } catch (_: Exception) {}
    wsManager?.deleteMessage(messageId, gid)
    refreshConversations()
    onResult?.invoke(true, "已删除")
}

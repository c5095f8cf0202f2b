/*
 * Forwards a message to a friend by first getting a private group with peerId from ChatApiClient.
 * It then passes the message to viewModel.forwardMessage with a callback that wraps onDone. If
 * creating the group fails, connectionError is set and onDone gets false.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient

internal class ForwardToFriendCoroutine(
    private val t: String,
    private val peerId: Int,
    private val viewModel: ChatViewModel,
    private val msg: ChatMessage,
    private val onDone: (Boolean) -> Unit
) {
    suspend fun run() {
        try {
            val groupId = ChatApiClient.createPrivateGroup(t, peerId)
            viewModel.forwardMessage(msg, groupId, ForwardToFriendDone(viewModel, onDone))
        } catch (e: Exception) { viewModel.connectionError = "转发失败: ${e.message}"; onDone(false) }
    }
}

/*
 * Searches one group's messages for the current keyword, writes the parsed ChatMessage list into
 * results, then sets searched to true. Any exception, or a response without data.messages, leaves
 * results empty, so searched is still set on every path.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

class GroupMessageSearch(
    private val groupId: Int,
    private val keyword: MutableState<String>,
    private val myId: Int,
    private val results: MutableState<List<ChatMessage>>,
    private val searched: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // A missing token is sent as an empty string.
            val token = AuthManager.chatToken ?: ""
            val resp = ChatApiClient.searchGroupMessages(token, groupId, keyword.value)
            val data = resp.optJSONObject("data")
            val list = data?.optJSONArray("messages")
            results.value = if (list != null) {
                (0 until list.length()).map { ChatMessage.fromJson(list.getJSONObject(it), myId) }
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            results.value = emptyList()
        }
        searched.value = true
    }
}

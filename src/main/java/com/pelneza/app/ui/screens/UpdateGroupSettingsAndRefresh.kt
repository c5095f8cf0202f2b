package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import org.json.JSONObject

class UpdateGroupSettingsAndRefresh(
    private val groupId: Int,
    private val body: JSONObject,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        try {
            val token = AuthManager.chatToken ?: ""
            ChatApiClient.updateGroupSettings(token, groupId, body)
        } catch (_: Exception) {
            // If the settings update throws, return early so the refresh is skipped; a failing
            // refresh is also ignored.
            return
        }
        try {
            viewModel.refreshConversations()
        } catch (_: Exception) {
        }
    }
}

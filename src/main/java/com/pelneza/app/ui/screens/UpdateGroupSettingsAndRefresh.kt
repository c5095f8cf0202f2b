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
    /** false when the settings were not saved. */
    suspend operator fun invoke(): Boolean {
        try {
            val token = AuthManager.chatToken ?: ""
            ChatApiClient.updateGroupSettings(token, groupId, body)
        } catch (_: Exception) {
            // If the settings update throws, return false early so the refresh is skipped; a
            // failing refresh is ignored.
            return false
        }
        try {
            viewModel.refreshConversations()
        } catch (_: Exception) {
        }
        return true
    }
}

/*
 * Saves the selected color as the group's bg_color through the settings update, then refreshes the
 * view model's conversations.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import org.json.JSONObject

class SaveChatBackgroundColor(
    private val groupId: Int,
    private val viewModel: ChatViewModel,
    private val selColor: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            val body = JSONObject().apply { put("bg_color", selColor.value) }
            val token = AuthManager.chatToken ?: ""
            ChatApiClient.updateGroupSettings(token, groupId, body)
        } catch (_: Exception) {
            // A failed save returns here, so the refresh runs only after the update call returns
            // normally.
            return
        }
        try {
            // Errors from the refresh are ignored because the save has already gone through.
            viewModel.refreshConversations()
        } catch (_: Exception) {
        }
    }
}

package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

import org.json.JSONObject

/** false when the server did not take the new mode. */
suspend fun updateInviteMode(groupId: Int, newMode: String): Boolean {
    return try {
        val chatToken = AuthManager.chatToken ?: ""
        val json = JSONObject().put("invite_mode", newMode)
        ChatApiClient.updateGroupSettings(chatToken, groupId, json)
        true
    } catch (_: Exception) { false }
}

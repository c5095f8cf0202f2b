package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

import org.json.JSONObject

suspend fun updateInviteMode(groupId: Int, newMode: String) {
    // Every failure, including the network call, is swallowed, so callers get no signal.
    try {
        val chatToken = AuthManager.chatToken ?: ""
        val json = JSONObject().put("invite_mode", newMode)
        ChatApiClient.updateGroupSettings(chatToken, groupId, json)
    } catch (_: Exception) {}
}

package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import org.json.JSONObject

// Failures are ignored; the settings simply stay unchanged on the server.
private suspend fun saveGroupSettings(groupId: Int, body: JSONObject) {
    // Suspends until the update call returns. Any Exception is caught, so callers never receive a
    // failure.
    try {
        ChatApiClient.updateGroupSettings(AuthManager.chatToken ?: "", groupId, body)
    } catch (e: Exception) {}
}

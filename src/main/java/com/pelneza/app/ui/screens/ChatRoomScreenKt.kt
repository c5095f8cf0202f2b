package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

internal suspend fun loadPrivateGroupSettings(
    groupId: Int,
    privateMuted: MutableState<Boolean>,
    privatePinned: MutableState<Boolean>
) {
    try {
        // Without a token both states stay unchanged.
        val token = AuthManager.chatToken ?: return
        val response = ChatApiClient.getGroupSettings(token, groupId)
        val me = response.optJSONObject("data")?.optJSONObject("me")
        // Missing "data" or "me" resets both flags to false.
        privateMuted.value = me?.optBoolean("muted") == true
        privatePinned.value = me?.optBoolean("pinned") == true
    } catch (e: Exception) {}
}

package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

suspend fun ChatViewModel.deleteFriend(t: String, friendId: Int, onDone: () -> Unit) {
    try {
        ChatApiClient.deleteFriend(t, friendId)
    } catch (e: Exception) {
        // On server failure nothing is refreshed, but onDone still runs.
        onDone()
        return
    }
    // Refresh errors are swallowed so onDone is always reached.
    try {
        refreshFriends(); refreshConversations()
    } catch (_: Exception) {}
    onDone()
}

package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

suspend fun ChatViewModel.deleteFriend(friendId: Int): Result<Unit> {
    try {
        ChatApiClient.deleteFriend(token ?: throw Exception("未登录"), friendId)
    } catch (e: Exception) {
        // On server failure nothing is refreshed.
        return Result.failure(e)
    }
    // Refresh errors are swallowed so the success is always reported.
    try {
        refreshFriends(); refreshConversations()
    } catch (_: Exception) {}
    return Result.success(Unit)
}

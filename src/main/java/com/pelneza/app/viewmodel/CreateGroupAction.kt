package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.createGroupAction(t: String, name: String, memberIds: List<Int>, onDone: (Int?) -> Unit) {
    try {
        val id = ChatApiClient.createGroup(t, name, memberIds)
        // onDone gets the id only after both lists are reloaded; on failure, connectionError is set
        // and onDone gets null.
        groups = ChatApiClient.fetchGroups(t); conversations = ChatApiClient.fetchConversations(t); onDone(id)
    } catch (e: Exception) {
        connectionError = "建群失败: ${e.message}"; onDone(null)
    }
}

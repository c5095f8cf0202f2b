/*
 * Leaves a group on the server, then refreshes state, removes the group's messages and
 * conversation from memory and local storage, and calls onLeft. A failure before onLeft sets
 * connectionError and skips onLeft.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.leaveGroup(t: String, groupId: Int, onLeft: () -> Unit) {
    try {
        ChatApiClient.leaveGroup(t, groupId)
                refreshGroups()
                refreshConversations()
                messages = ArrayList(messages.filter { it.groupId != groupId })
                conversations = ArrayList(conversations.filter { it.id != groupId })
                // A failed local delete is ignored so onLeft still runs; without appContext the
                // delete is skipped.
                appContext?.let { ctx ->
                    try {
                        ChatLocalDb.getInstance(ctx).deleteGroupMessages(groupId)
                    } catch (_: Exception) { }
                }
                onLeft()
    } catch (e: Exception) {
        connectionError = "退群失败: ${e.message}"
    }
}

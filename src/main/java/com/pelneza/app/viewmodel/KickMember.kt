/*
 * Kicks a user from a group, reloads members on success, and otherwise stores the error in
 * connectionError.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.kickMember(t: String, groupId: Int, userId: Int) {
    try {
        ChatApiClient.kickMember(t, groupId, userId)
        loadMembers(groupId)
    } catch (e: Exception) {
        connectionError = "踢人失败: ${e.message}"
    }
}

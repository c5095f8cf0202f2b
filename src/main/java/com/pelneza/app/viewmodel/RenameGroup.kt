/*
 * Renames a group on the server, then copies the new name into the current group and the group
 * list before refreshing groups.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

/** 改群名后更新 currentGroup 及 groups 列表，并 refreshGroups */
suspend fun renameGroup(t: String, groupId: Int, name: String, model: ChatViewModel) {
    try {
        ChatApiClient.renameGroup(t, groupId, name)
    } catch (e: Exception) {
        model.connectionError = "改群名失败: ${e.message}"
        // Returning here leaves local state untouched when the server rename fails.
        return
    }
    try {
        model.currentGroup?.let { if (it.id == groupId) model.currentGroup = it.copy(name = name) }
        model.groups = model.groups.map { g -> if (g.id == groupId) g.copy(name = name) else g }
        model.refreshGroups()
    } catch (e: Exception) {
        model.connectionError = "改群名失败: ${e.message}"
    }
}

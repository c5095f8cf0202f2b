/*
 * Records when the user joined group gid through AuthManager.setJoinStart, then refreshes
 * conversations and groups in every case. With no token, or when the join time is empty or the
 * fetch throws, the current time is stored instead.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

internal suspend fun ChatViewModel.handleGroupInvite(t: String?, gid: Int) {
    if (t == null) {
        AuthManager.setJoinStart(gid, System.currentTimeMillis())
    } else {
        try {
            val groupDetail = ChatApiClient.fetchGroupDetail(t, gid)
            // The third element of the fetched detail holds the join time string.
            val joinedAt = groupDetail.third
            if (joinedAt != null && joinedAt.isNotEmpty()) {
                val ms = parseMsgTimeMs(joinedAt)
                AuthManager.setJoinStart(gid, ms)
            } else {
                AuthManager.setJoinStart(gid, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            AuthManager.setJoinStart(gid, System.currentTimeMillis())
            }
            }
            refreshConversations()
    loadGroups()
    }

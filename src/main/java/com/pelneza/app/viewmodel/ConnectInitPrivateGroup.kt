/*
 * Asks the server for the private group with a peer and makes it the open chat, clearing messages
 * before reloading them and the list.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.ChatGroup
import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.openPrivateGroup(t: String, peerId: Int, gid: Int?, g: ChatGroup) {
    try {
        val privateGroupId = ChatApiClient.createPrivateGroup(t, peerId)
        // A non-positive id, or the gid already open, changes nothing.
        if (privateGroupId > 0 && privateGroupId != gid) {
            currentGroup = ChatGroup(privateGroupId, g.name, isPrivate = true)
            currentPeerUserId = peerId
            messages = emptyList(); hasMore = false; loadMessages(); refreshConversations()
        }
    } catch (_: Exception) {}
}

/*
 * Passes onResult a Friend built from the response's "data" object, or null when that object is
 * absent or any exception occurs.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.Friend
import com.pelneza.app.network.ChatApiClient

internal suspend fun ChatViewModel.loadFriendDetail(t: String, friendId: Int, onResult: (Friend?) -> Unit) {
    try {
        val j = ChatApiClient.getFriendDetail(t, friendId)
        val data = j.optJSONObject("data")
        onResult(data?.let { Friend.fromJson(it) })
    } catch (_: Exception) {
        onResult(null)
    }
}

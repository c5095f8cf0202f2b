/*
 * Asks the chat API to dismiss the group, using the stored chat token.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

suspend fun dismissGroupRequest(groupId: Int) {
    val chatToken = AuthManager.chatToken ?: ""
    ChatApiClient.dismissGroup(chatToken, groupId)
}

/*
 * Fetches a file's encrypted bytes and decrypts them with the message's group id; null means
 * decryption produced nothing.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto

suspend fun downloadDecrypted(token: String, fileId: String, msg: ChatMessage): ByteArray? {
    val encrypted = ChatApiClient.downloadFile(token, fileId)
    return ChatCrypto.decryptBytes(encrypted, msg.groupId)
}

/*
 * Forwards one chat message into another group. It decrypts the message with the source group's
 * key, re-encrypts it for targetGroupId, and sends it through the view model's websocket manager.
 * run branches on msg.type. Text and location content is re-encrypted in memory. Image, file and
 * video payloads are downloaded, decrypted, re-encrypted and uploaded again, then sent under the
 * new file id. onDone gets true after the send step, or false for an unrecognised type or any
 * thrown exception.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.util.ChatCrypto

/** Re-encrypts a message for another group and sends it there. */
internal class ForwardMessageCoroutine(
    private val msg: ChatMessage,
    private val targetGroupId: Int,
    private val viewModel: ChatViewModel,
    private val onDone: (Boolean) -> Unit,
    private val t: String
) {
    suspend fun run() {
        try {
            when (msg.type) {
                "text" -> {
                    // A null decrypt result becomes an exception, so the outer catch reports the
                    // failure instead of sending an empty message.
                    val decrypted = ChatCrypto.decrypt(msg.content, msg.groupId) ?: throw Exception("解密失败")
                    val reEncrypted = ChatCrypto.encrypt(decrypted, targetGroupId)
                    viewModel.wsManager?.sendMessage(targetGroupId, "text", reEncrypted)
                    onDone(true)
                }
                "image" -> {
                    // The file id is msg.fileId, or a non-empty content when fileId is null; with
                    // neither, the forward fails.
                    val fileId = msg.fileId ?: msg.content.takeIf { it.isNotEmpty() } ?: throw Exception("图片文件缺失")
                    val encrypted = ChatApiClient.downloadFile(t, fileId)
                    val decrypted = ChatCrypto.decryptBytes(encrypted, msg.groupId) ?: throw Exception("图片解密失败")
                    val reEncrypted = ChatCrypto.encryptBytes(decrypted, targetGroupId)
                    val newFileId = ChatApiClient.uploadFile(t, targetGroupId, "image", reEncrypted)
                    // The upload returns an id valid in the target group, which is sent as both
                    // the content and the file id.
                    viewModel.wsManager?.sendMessage(targetGroupId, "image", newFileId, newFileId)
                    onDone(true)
                }
                "file", "video" -> {
                    val fileId = msg.fileId ?: msg.content.takeIf { it.isNotEmpty() } ?: throw Exception("文件缺失")
                    val encrypted = ChatApiClient.downloadFile(t, fileId)
                    val decrypted = ChatCrypto.decryptBytes(encrypted, msg.groupId) ?: throw Exception("文件解密失败")
                    val reEncrypted = ChatCrypto.encryptBytes(decrypted, targetGroupId)
                    val newFileId = ChatApiClient.uploadFile(t, targetGroupId, msg.type, reEncrypted)
                    // Caption handling is best effort: any exception is swallowed and newContent
                    // stays null, so the send uses newFileId as content.
                    var newContent: String? = null
                    try {
                        if (msg.type == "video") {
                            val videoCaption = ChatCrypto.decrypt(msg.content, msg.groupId)
                            // A decrypted video content equal to msg.fileId is not treated as a
                            // caption. For example, content that decrypts to the same string as
                            // fileId produces no new content.
                            if (!videoCaption.isNullOrBlank() && videoCaption != msg.fileId) newContent = ChatCrypto.encrypt(videoCaption, targetGroupId)
                        } else {
                            val fileCaption = ChatCrypto.decrypt(msg.content, msg.groupId)
                            if (!fileCaption.isNullOrBlank()) newContent = ChatCrypto.encrypt(fileCaption, targetGroupId)
                        }
                    } catch (_: Exception) {}
                    viewModel.wsManager?.sendMessage(targetGroupId, msg.type, newContent ?: newFileId, newFileId)
                    onDone(true)
                }
                "location" -> {
                    val locationText = ChatCrypto.decrypt(msg.content, msg.groupId) ?: throw Exception("解密失败")
                    val newContent = ChatCrypto.encrypt(locationText, targetGroupId)
                    val fileId = msg.fileId
                    // The thumbnail is optional: a blank fileId, a null decrypt or any error
                    // leaves newFileId null, and the location text is still sent.
                    val newFileId = if (!fileId.isNullOrBlank()) {
                        try {
                            val encryptedThumb = ChatApiClient.downloadFile(t, fileId)
                            val thumbBytes = ChatCrypto.decryptBytes(encryptedThumb, msg.groupId)
                            if (thumbBytes != null) {
                                val reEncryptedThumb = ChatCrypto.encryptBytes(thumbBytes, targetGroupId)
                                ChatApiClient.uploadFile(t, targetGroupId, "location", reEncryptedThumb)
                            } else null
                        } catch (_: Exception) { null }
                    } else null
                    viewModel.wsManager?.sendMessage(targetGroupId, "location", newContent, newFileId)
                    onDone(true)
                }
                else -> onDone(false)
            }
        } catch (e: Exception) {
            // The error text is stored on the view model, and the caller gets false.
            viewModel.connectionError = "转发失败: ${e.message}"
            onDone(false)
        }
    }
}

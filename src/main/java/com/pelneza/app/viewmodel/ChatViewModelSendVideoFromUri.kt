/*
 * Sends a picked video. It takes persistable read access, reads the bytes on the IO dispatcher and
 * rejects oversized files. Then it compresses, encrypts and uploads the video, and sends a socket
 * message with a Base64 thumbnail and the upload URL. Every failure ends in a toast.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatViewModel.sendVideoFromUri(context: Context, uri: Uri, groupId: Int, token: String) {
    try {
        try {
            // Failure is ignored, so the read below depends on whatever access the URI already
            // grants.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
        }
        val bytes =
            withContext(Dispatchers.IO) { bytesFromUri(context, uri) }
                ?: throw Exception("无法读取视频，请检查权限设置")
        // The limit is 1,073,741,824 bytes and is checked on the raw size, before compression.
        if (bytes.size > 1024L * 1024L * 1024L) {
            Toast.makeText(context, "视频超过1G限制", Toast.LENGTH_LONG).show()
            return
        }
        val compressed = withContext(Dispatchers.IO) { compressedVideoBytes(context, uri, bytes) }
        val encrypted = ChatCrypto.encryptBytes(compressed, groupId)
        val videoUrl = ChatApiClient.uploadFile(token, groupId, "video", encrypted)
        val thumb = withContext(Dispatchers.IO) { thumbB64(context, uri) }
        // When no thumbnail can be made, the video URL also fills the content field.
        wsManager?.sendMessage(groupId, "video", thumb ?: videoUrl, videoUrl, isPrivate = currentGroupPrivateMode)
    } catch (e: Exception) {
        Toast.makeText(context, "视频发送失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

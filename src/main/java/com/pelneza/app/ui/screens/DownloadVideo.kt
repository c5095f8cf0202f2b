/*
 * Downloads and decrypts a video message and writes it to the app cache. On the main thread it
 * then clears the downloading flag and calls the click callback. Any failure instead clears the
 * flag and shows a toast.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadVideo(myToken: String, msg: ChatMessage, context: android.content.Context, onVideoClick: () -> Unit, downloading: MutableState<Boolean>) {
    try {
        val encrypted = ChatApiClient.downloadFile(myToken, msg.fileId!!)
        val bytes = ChatCrypto.decryptBytes(encrypted, msg.groupId)
            ?: throw Exception("解密失败")

        val tmpFile = File(context.cacheDir, "video_" + msg.id + ".mp4")
        // Rejects names that do not resolve directly inside cacheDir, for example an id containing
        // "../".
        if (tmpFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
            throw Exception("无效的文件名")
        }
        tmpFile.writeBytes(bytes)

        withContext(Dispatchers.Main) {
            downloading.value = false
            onVideoClick()
        }
    } catch (e: Exception) {
        // The flag is reset here as well, so it is cleared whether the download succeeds or fails.
        withContext(Dispatchers.Main) {
            downloading.value = false
            Toast.makeText(context, "视频加载失败: " + e.message, Toast.LENGTH_SHORT).show()
        }
    }
}

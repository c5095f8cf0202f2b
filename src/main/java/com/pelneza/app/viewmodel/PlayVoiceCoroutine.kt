/*
 * Downloads a voice file on the IO dispatcher, decrypts it with groupId and prepares a MediaPlayer
 * from a temp copy, leaving playback to the caller. A decryption failure, a player error and a
 * thrown exception all go to onError.
 */
package com.pelneza.app.viewmodel

import android.media.MediaPlayer
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播放语音消息：下载并解密后准备播放。
 * 准备完成时回调 onPrepared，任何失败都回调 onError。
 */
suspend fun ChatViewModel.playVoiceCoroutine(token: String, groupId: Int, fileId: String,
                                              onError: () -> Unit,
                                              onPrepared: (android.media.MediaPlayer) -> Unit) {
    try {
        val data = withContext(Dispatchers.IO) {
            ChatApiClient.downloadFile(token, fileId)
        }
        val decrypted = ChatCrypto.decryptBytes(data, groupId) ?: run { onError(); return }
        val tmpFile = File.createTempFile("vplay_", ".m4a")
        tmpFile.writeBytes(decrypted)
        MediaPlayer().apply {
            // The player keeps its own descriptor from here on, so the decrypted copy goes at once.
            try { setDataSource(tmpFile.absolutePath) } finally { tmpFile.delete() }
            // The player is not started here; onPrepared receives it and handles starting and
            // releasing it.
            setOnPreparedListener { mpl -> onPrepared(mpl) }
            // The player is not released here, and returning true stops the completion listener
            // from firing.
            setOnErrorListener { _, _, _ -> onError(); true }
            prepareAsync()
        }
    } catch (_: Exception) {
        onError()
    }
}

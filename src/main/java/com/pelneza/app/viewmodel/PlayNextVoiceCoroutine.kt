/*
 * Plays one queued voice message by downloading it on the IO dispatcher, decrypting it with
 * groupId, writing it to a temp file and preparing a MediaPlayer asynchronously. Completion and
 * player errors both mark the message, reset the shared voice fields, advance voiceQueueIndex and
 * call playNextVoice, so the queue continues. A decryption failure or a thrown exception calls
 * stopVoicePlayback instead.
 */
package com.pelneza.app.viewmodel

import android.media.MediaPlayer
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.util.ChatCrypto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播放队列中的下一条语音：下载、解密后播放，播完或出错时继续播放下一条。
 */
suspend fun ChatViewModel.playNextVoiceCoroutine(
    token: String, groupId: Int,
    fileId: String, msg: ChatMessage
) {
    try {
        val data = withContext(Dispatchers.IO) {
            ChatApiClient.downloadFile(token, fileId)
        }
        // A null result stops playback through stopVoicePlayback rather than skipping to the next
        // message.
        val decrypted = ChatCrypto.decryptBytes(data, groupId) ?: run {
            stopVoicePlayback(); return
        }
        val tmpFile = File.createTempFile("vplay_", ".m4a")
        tmpFile.writeBytes(decrypted)
        MediaPlayer().apply {
            // The player keeps its own descriptor from here on, so the decrypted copy goes at once.
            try { setDataSource(tmpFile.absolutePath) } finally { tmpFile.delete() }
            setOnPreparedListener { mpl ->
                voiceMediaPlayer = mpl
                mpl.setOnCompletionListener {
                    // The player's duration is passed for both arguments, whereas the error path
                    // passes 0 and 0.
                    markVoicePlayed(msg.id, mpl.duration, mpl.duration)
                    mpl.release(); voiceMediaPlayer = null
                    voicePlayingId = null; voiceCurrentMsgId = null
                    voicePaused = false; voicePausePosition = 0
                    voiceQueueIndex++
                    playNextVoice(token, groupId)
                }
                mpl.start()
            }
            setOnErrorListener { mpl, _, _ ->
                markVoicePlayed(msg.id, 0, 0)
                mpl.release(); voiceMediaPlayer = null
                voicePlayingId = null; voiceCurrentMsgId = null
                voicePaused = false; voicePausePosition = 0
                voiceQueueIndex++
                playNextVoice(token, groupId)
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener does not also fire.
                true
            }
            prepareAsync()
        }
    } catch (_: Exception) { stopVoicePlayback() }
}

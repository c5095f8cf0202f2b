/*
 * Resumes a voice message by downloading it again, decrypting it for the group and playing it
 * through MediaPlayer from the saved pause position. Completion and error both reset the view
 * model's playback fields, advance voiceQueueIndex and call playNextVoice, so the queue moves on
 * even after a failed clip.
 */
package com.pelneza.app.viewmodel

import android.media.MediaPlayer

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.util.ChatCrypto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun voiceCompleted(
    model: ChatViewModel,
    msg: ChatMessage,
    mp: MediaPlayer,
    token: String,
    groupId: Int,
    completedPlayer: MediaPlayer?
) {
    // Completion passes the clip duration for both values, while the error path passes zeros.
    model.markVoicePlayed(msg.id, mp.duration, mp.duration)
    mp.release()
    model.voiceMediaPlayer = null
    model.voicePlayingId = null
    model.voicePaused = false
    model.voicePausePosition = 0
    model.voiceQueueIndex += 1
    model.playNextVoice(token, groupId)
}

private fun voiceError(
    model: ChatViewModel,
    msg: ChatMessage,
    mp: MediaPlayer,
    token: String,
    groupId: Int,
    what: Int,
    extra: Int
): Boolean {
    model.markVoicePlayed(msg.id, 0, 0)
    mp.release()
    model.voiceMediaPlayer = null
    model.voicePlayingId = null
    model.voicePaused = false
    model.voicePausePosition = 0
    model.voiceQueueIndex += 1
    model.playNextVoice(token, groupId)
    // Returning true marks the error as handled, so MediaPlayer does not also fire the completion
    // listener.
    return true
}

/**
 * 恢复语音播放：重新下载语音、解密、写入临时文件并用 MediaPlayer 播放，
 * 从 voicePausePosition 续播；播完或出错后播放队列中的下一条。
 */
suspend fun resumeVoice(groupId: Int, model: ChatViewModel, token: String, msg: ChatMessage) {
    try {
        // Only the download moves to the IO dispatcher; decryption and the file write stay on the
        // caller's context.
        val encBytes = withContext(Dispatchers.IO) { downloadVoiceBytes(token, msg) }
        val plain = ChatCrypto.decryptBytes(encBytes, groupId)
        if (plain == null) {
            model.stopVoicePlayback(); return
        }
        val tempFile = File.createTempFile("vplay_", ".m4a")
        tempFile.writeBytes(plain)
        MediaPlayer().apply {
            // The player keeps its own descriptor from here on, so the decrypted copy goes at once.
            try { setDataSource(tempFile.absolutePath) } finally { tempFile.delete() }
            setOnPreparedListener { mp ->
                model.voiceMediaPlayer = mp
                mp.setOnCompletionListener { completedPlayer ->
                    voiceCompleted(model, msg, mp, token, groupId, completedPlayer)
                }
                try {
                    if (model.voicePausePosition > 0) {
                        mp.seekTo(model.voicePausePosition)
                        // Clearing the position after seeking keeps it from being applied a second
                        // time.
                        model.voicePausePosition = 0
                    }
                } catch (_: Exception) {}
                mp.start()
            }
            setOnErrorListener { mp, what, extra ->
                voiceError(model, msg, mp, token, groupId, what, extra)
            }
            prepareAsync()
        }
    } catch (_: Exception) {
        // Any failure in download, temp-file handling or player setup stops playback.
        model.stopVoicePlayback()
    }
}

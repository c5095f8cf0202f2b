package com.pelneza.app.ui.screens

import android.media.MediaRecorder

import androidx.compose.runtime.MutableState

import com.pelneza.app.viewmodel.ChatViewModel

import java.io.File

/** 停止录音并发送语音。 */
fun stopRecordingAndSendVoice(
    recorder: MediaRecorder,
    voiceFile: File?,
    viewModel: ChatViewModel,
    duration: Int,
    recordError: MutableState<String?>
) {
    // Blocks the caller for about 300 ms. If stop fails, the error is reported, the temporary file
    // is deleted and the method returns without sending. The recorder is released either way.
    try {
        recorder.stop()
        // 停止录音后稍候再读取文件
        try { Thread.sleep(300) } catch (_: InterruptedException) {}
    } catch (e: Exception) {
        recordError.value = "录音失败: ${e.message}"
        voiceFile?.delete()
        return
    } finally {
        recorder.release()
    }
    // A missing or empty file sends nothing.
    if (voiceFile != null && voiceFile.exists() && voiceFile.length() > 0) {
        val bytes = voiceFile.readBytes()
        viewModel.sendVoice(bytes, duration)
        // 删除临时文件
        voiceFile.delete()
    }
}

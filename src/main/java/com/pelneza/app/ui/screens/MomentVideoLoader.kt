/*
 * Loads a moment's video for playback: fetches encrypted bytes off the main thread using the chat
 * token, decrypts them, writes them to a cache file and hands that file to playFile. Any failure
 * shows a short toast, and downloading is reset to false in every case.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelneza.app.model.MomentImage
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.MomentsViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMomentVideo(
    context: Context, video: MomentImage,
    playFile: MutableState<File?>,
    downloading: MutableState<Boolean>,
) {
    try {
        val chatToken = AuthManager.chatToken ?: throw Exception("未登录")
        val encrypted = withContext(Dispatchers.IO, MomentVideoBytesLoader(chatToken, video))
        val decrypted = ChatCrypto.decryptBytes(encrypted, MomentsViewModel.NS)
            ?: throw Exception("解密失败")

        // Named only by fileId, so loading the same video again reuses and overwrites one cache
        // file.
        val cacheFile = File(context.cacheDir, "moment_video_${video.fileId}.mp4")
        withContext(Dispatchers.IO, MomentVideoWriter(cacheFile, decrypted))
        playFile.value = cacheFile
    } catch (e: Exception) {
        Toast.makeText(context, "视频加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        downloading.value = false
    }
}

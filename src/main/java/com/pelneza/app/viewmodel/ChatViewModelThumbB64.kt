/*
 * Opens the video with MediaMetadataRetriever and releases it as soon as one frame is taken. Each
 * bitmap is recycled once it is no longer needed, so only the Base64 text outlives the call.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * 提取视频首帧，缩放为宽 360px 的 JPEG（质量 80），返回 Base64 字符串；失败时返回 null。
 */
internal fun ChatViewModel.thumbB64(context: Context, uri: Uri): String? {
    val retriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        val frame = retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        retriever.release()
        if (frame == null) return null

        // 宽度缩放到 360px，高度按比例计算
        val scaled = Bitmap.createScaledBitmap(frame, 360, (frame.height * 360 / frame.width).coerceAtLeast(1), true)
        // createScaledBitmap can hand back the same bitmap when the size already matches, so
        // recycling only a different instance keeps scaled usable.
        if (scaled != frame) frame.recycle()

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        scaled.recycle()

        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (_: Exception) {
        // A second release after the one above does nothing.
        try { retriever.release() } catch (_: Exception) {}
        null
    }
}

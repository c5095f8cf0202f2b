/*
 * Decodes a content Uri into a downsampled Bitmap in two passes, first reading only the bounds and
 * then doing a sampled decode; returns null if opening or decoding throws.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

private suspend fun decodeUriThumb(context: Context, uri: Uri): Bitmap? {
    // 第一次：只读尺寸
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
    } catch (_: Exception) { return null }

    // 计算采样率
    var sample = 1
    // The sample size doubles until both sides fit within 512, so 2000x1500 gives a sample of 4
    // and an image of 500x375.
    while (opts.outWidth / sample > 512 || opts.outHeight / sample > 512) {
        sample *= 2
    }

    // 第二次：采样解码
    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    // A new stream is opened because the first one was fully read and closed.
    return try {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        }
    } catch (_: Exception) { null }
}

/*
 * Compresses the video and deletes the compressor's output file. It returns the compressed bytes
 * only when they are strictly smaller, and the original bytes otherwise or when compression yields
 * null.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.net.Uri

internal fun ChatViewModel.compressedVideoBytes(context: Context, uri: Uri, bytes: ByteArray): ByteArray {
    var b = bytes
    val compressed = com.pelneza.app.util.VideoCompressor.compress(context, uri)
    if (compressed != null) {
        b = compressed.readBytes()
        compressed.delete()
        // 压缩后没有变小则发送原始数据
        if (b.size >= bytes.size) b = bytes
    }
    return b
}

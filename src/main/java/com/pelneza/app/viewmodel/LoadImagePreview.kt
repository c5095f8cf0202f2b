/*
 * Decodes an image from a Uri on the IO dispatcher and reports the Bitmap or an error message
 * through the callbacks, also setting connectionError on failure.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程从 [Uri] 解码预览图；成功回调 [onLoaded]，失败回调 [onError]。
 */
internal suspend fun ChatViewModel.loadImagePreview(
    onLoaded: (Bitmap) -> Unit,
    onError: (String) -> Unit,
    context: Context,
    uri: Uri
) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            decodeUprightFromUri(context, uri, 1600)
        }
    }
    r.getOrNull()?.let { b ->
        onLoaded(b)
        // Returning here keeps a successful decode from reaching the error path below.
        return
    }
    // A fixed message stands in when no exception message is available.
    val msg = r.exceptionOrNull()?.message ?: "无法读取该图片"
    connectionError = "图片预览失败"
    onError(msg)
}

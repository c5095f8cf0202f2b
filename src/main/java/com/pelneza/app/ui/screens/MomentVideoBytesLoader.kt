/*
 * Suspend loader that downloads a moment's video by passing the captured token and the video's
 * fileId to ChatApiClient.downloadFile, returning raw bytes.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.MomentImage
import com.pelneza.app.network.ChatApiClient

import kotlinx.coroutines.CoroutineScope

internal class MomentVideoBytesLoader(
    private val token: String,
    private val video: MomentImage,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = ChatApiClient.downloadFile(token, video.fileId)
}

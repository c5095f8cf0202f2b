/*
 * Suspend loader that captures a token and a file id and, when run, returns the bytes
 * ChatApiClient.downloadFile gives for that pair.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.network.ChatApiClient

import kotlinx.coroutines.CoroutineScope

internal class MomentImageBytesLoader(
    private val token: String,
    private val fileId: String,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = ChatApiClient.downloadFile(token, fileId)
}

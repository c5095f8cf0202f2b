/*
 * Returns ChatApiClient.downloadFile's bytes directly, without switching dispatcher or decrypting.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

suspend fun playNextVoiceDownloadBytes(token: String, fileId: String): ByteArray =
    ChatApiClient.downloadFile(token, fileId)

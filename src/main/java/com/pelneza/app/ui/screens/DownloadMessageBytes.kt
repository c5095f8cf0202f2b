package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient

/**
 * A null from downloadFile passes straight through, so callers must handle it.
 */
private suspend fun downloadMessageBytes(host: String, msg: ChatMessage): ByteArray? =
    ChatApiClient.downloadFile(host, msg.fileId)

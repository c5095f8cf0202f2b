package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient

/**
 * A message without a file id gives null, so callers must handle it.
 */
private suspend fun downloadMessageBytes(token: String, msg: ChatMessage): ByteArray? =
    ChatApiClient.downloadFile(token, msg.fileId ?: return null)

/*
 * Fetches a voice message's file bytes from the server for playback.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient

internal suspend fun downloadVoiceBytes(token: String, msg: ChatMessage): ByteArray =
    ChatApiClient.downloadFile(token, msg.fileId ?: "")

/*
 * Marks a group read on the server and ignores any exception.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

internal suspend fun markMessagesReadQuietly(t: String, gid: Int) {
    try { ChatApiClient.markMessagesRead(t, gid) } catch (_: Exception) {}
}

/*
 * Routes one pushed message under messageLock. A message for the open group is appended, cached,
 * sounded and marked read. A message for any other group raises that group's unread count, shows a
 * banner and reloads the conversation list.
 */
package com.pelneza.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.model.ChatMessage
import kotlinx.coroutines.launch

internal fun ChatViewModel.handleIncomingMessage(msg: ChatMessage) {
    synchronized(messageLock) {
        if (msg.isPrivate && msg.isMine) {
            schedulePrivateSelfDelete(msg.id)
        }
        val inOpenGroup = currentGroup?.id == msg.groupId
        if (inOpenGroup) {
            // Messages sent before this user joined the group are ignored
            val joinStart = joinStartMs(msg.groupId)
            // A join time of zero or less means none is known, so every message is kept; with a
            // join time of 1000, a message parsed as 900 is dropped.
            if (joinStart <= 0 || parseMsgTimeMs(msg.time) >= joinStart) {
            // A repeated id returns at once, so a redelivered message plays no tone and is not
            // marked read again.
            if (messages.any { it.id == msg.id }) return
            messages = messages + msg
            appContext?.let {
                try {
                    ChatLocalDb.getInstance(it).upsertMessage(msg)
                } catch (_: Exception) {}
            }
            if (msg.type == "text" && !msg.isMine) {
                stopVoicePlayback()
            }
            // A new voice message from someone else takes over playback only while a voice is
            // already playing, and only when a token exists.
            if (msg.type == "voice" && !msg.isMine && voicePlayingId != null) {
                val t = token
                if (t != null) {
                    stopVoicePlayback()
                    startVoiceFrom(msg, t, msg.groupId)
                }
            }
            if (msg.isMine) {
                if (msg.type != "group_call_card" && msg.type != "call_record") playTone(0)
            } else {
                if (msg.type != "group_call_card" && msg.type != "call_record") playTone(1)
                val t = token
                // Marking read runs in its own coroutine outside the lock, and its failures are
                // swallowed.
                if (t != null) viewModelScope.launch { markMessagesReadQuietly(t, msg.groupId) }
                conversations = conversations.map {
                    if (it.id == msg.groupId) it.copy(unread = 0) else it
                }
            }
            }
        } else {
            // Call records and the user's own messages leave unread counts and banners alone, but
            // still refresh the list.
            if (msg.type != "call_record" && !msg.isMine) {
                conversations = conversations.map {
                    if (it.id == msg.groupId) it.copy(unread = it.unread + 1) else it
                }
                showBanner(msg)
            }
            // The list reloads for the new last message, or the row of a chat not listed yet.
            refreshConversations()
        }
    }
}

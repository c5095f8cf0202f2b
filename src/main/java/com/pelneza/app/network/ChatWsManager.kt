/*
 * Keeps one OkHttp WebSocket to the chat server open, sends client actions over it as JSON text
 * frames (plus one binary frame layout for call audio) and turns each incoming text frame into a
 * call to one of the constructor's callbacks. connect() replaces the tracked socket, and the
 * listener's onFailure and onClosed act only for that tracked socket. They hand off to
 * scheduleReconnect(), which calls connect() again after five seconds unless disconnect() or
 * destroy() has set closedByUser. lastActivityAt feeds isAlive(), which ensureAlive() uses to
 * replace a silent socket. A chat message that cannot be sent waits in pendingSend and goes out
 * from onOpen of the next socket.
 */
package com.pelneza.app.network

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.theme.AuthManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

import java.util.concurrent.TimeUnit

/**
 * Receives every server event through these callbacks; all but the first five default to doing
 * nothing. Callbacks fired from the listener run on OkHttp's socket thread, not on the main
 * thread.
 */
class ChatWsManager(
    private val onMessage: (ChatMessage) -> Unit,
    private val onRecalled: (messageId: Int) -> Unit,
    private val onNicknameUpdate: (userId: Int, nickname: String) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: (String?) -> Unit,
    private val onFriendRequest: () -> Unit = {},
    private val onFriendApproved: () -> Unit = {},
    private val onPresence: (userId: Int, online: Boolean) -> Unit = { _, _ -> },
    private val onDeleted: (messageId: Int) -> Unit = {},
    private val onPrivateViewed: (messageId: Int) -> Unit = {},
    private val onDestroyed: (messageId: Int) -> Unit = {},
    private val onClearMessages: (scope: String, month: String, beforeId: Long, groupId: Long, notice: String, userId: Int) -> Unit = { _, _, _, _, _, _ -> },
    private val onSystemNotice: (text: String) -> Unit = {},
    private val onAvatarUpdate: (userId: Int, avatar: String) -> Unit = { _, _ -> },
    private val onGroupUpdate: (groupId: Int, action: String, userIds: List<Int>, data: JSONObject) -> Unit = { _, _, _, _ -> },
    private val onGroupNotFound: (reason: String) -> Unit = {},
    private val onCallEvent: (type: String, json: JSONObject) -> Unit = { _, _ -> },
    private val onTyping: (groupId: Int, userId: Int, nickname: String) -> Unit = { _, _, _ -> }
) {
    // Used only to run the delayed reconnect job; because of the main dispatcher, a connect()
    // started by a reconnect runs on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    // The socket currently tracked. It is null between a drop and the next connect(), and each
    // send method reads it once into a local before use.
    @Volatile private var webSocket: WebSocket? = null
    // Set by disconnect() and destroy(), cleared by connect() and forceReconnect(); while it is
    // set, ensureAlive() and scheduleReconnect() do nothing.
    @Volatile private var closedByUser = false
    private var reconnectJob: Job? = null

    // Holds at most one chat message, so a newer unsent message replaces an older one. It is
    // cleared only when onOpen's resend returns true.
    @Volatile private var pendingSend: JSONObject? = null

    // Refreshed only by onOpen and by incoming text frames.
    @Volatile private var lastActivityAt: Long = System.currentTimeMillis()

    // A read timeout of zero disables the timeout, so an idle socket stays open; the 60-second
    // ping interval lets OkHttp itself fail a socket whose pongs stop arriving, and that failure
    // reaches onFailure.
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(60, TimeUnit.SECONDS)
        .build()

    // Does nothing after disconnect() or destroy(). Otherwise it opens a socket when none is
    // tracked, or replaces one that isAlive() reports as silent.
    fun ensureAlive() {
        if (closedByUser) return
        if (webSocket == null) {
            connect()
        } else if (!isAlive()) {
            android.util.Log.w("ChatWs", "ensureAlive: dead connection detected, force reconnect")
            forceReconnect()
        }
    }

    // Alive means tracked and with some activity in the last 180,000 ms. With the last text frame
    // at t=0, a check at t=179 s passes and one at t=180 s fails. OkHttp's own pings and pongs do
    // not refresh lastActivityAt.
    fun isAlive(): Boolean = webSocket != null && (System.currentTimeMillis() - lastActivityAt) < 180_000

    // Unlike connect(), this also cancels a pending delayed reconnect, so that job cannot later
    // replace the socket opened here.
    fun forceReconnect() {
        closedByUser = false
        reconnectJob?.cancel()
        // Untracked before it is cancelled: its failure, reported on OkHttp's thread, is then not taken for the live one's.
        val dropped = webSocket
        webSocket = null
        try {
            dropped?.cancel()
        } catch (_: Exception) {}
        connect()
    }

    // Clears closedByUser first, so calling it after disconnect() turns automatic reconnects back
    // on.
    fun connect() {
        closedByUser = false
        // Untracked before it is cancelled: its failure, reported on OkHttp's thread, is then not taken for the live one's.
        val dropped = webSocket
        webSocket = null
        try {
            dropped?.cancel()
        } catch (_: Exception) {}
        val token = AuthManager.chatToken
        // With no token, no reconnect is scheduled; retries resume only after another call to
        // connect() or ensureAlive().
        if (token == null) {
            android.util.Log.w("ChatWs", "connect() aborted: no chatToken")
            onDisconnected("未登录")
            return
        }
        // The token travels in the query string of the socket URL; the log line below prints the
        // URL without it.
        val url = "${ChatApiClient.CHAT_WS_URL}?token=$token"
        android.util.Log.i("ChatWs", "connect() to ${ChatApiClient.CHAT_WS_URL}")
        try {
            val req = Request.Builder().url(url).build()
            // Held so that a failure arriving at once waits until the new socket is the tracked one.
            synchronized(this) { webSocket = client.newWebSocket(req, listener) }
        } catch (e: Exception) {
            android.util.Log.e("ChatWs", "connect() exception", e)
            onDisconnected(e.message)
            // If building the request or the socket fails at once, for example on a malformed URL,
            // it takes the same five-second retry path as a later failure.
            scheduleReconnect()
        }
    }

    // The socket is untracked before close(), so its onClosed is ignored and no reconnect follows;
    // 1000 is the normal-closure code.
    fun disconnect() {
        closedByUser = true
        reconnectJob?.cancel()
        val dropped = webSocket
        webSocket = null
        dropped?.close(1000, "bye")
    }

    // Never throws to the caller on a dead link: the message is parked in pendingSend and a
    // reconnect is started, so onOpen resends it rather than losing it.
    fun sendMessage(
        groupId: Int,
        msgType: String,
        content: String,
        fileId: String? = null,
        duration: Int = 0,
        isPrivate: Boolean = false
    ) {
        android.util.Log.i("ChatWs", "sendMessage: gid=$groupId type=$msgType webSocket=$webSocket alive=${isAlive()}")
        val ws = webSocket
        if (ws == null) {
            android.util.Log.w("ChatWs", "sendMessage: webSocket null, ensureAlive + pending resend")
            pendingSend = jsonFor(groupId, msgType, content, fileId, duration, isPrivate)
            // After disconnect(), ensureAlive() returns at once and the message stays parked until
            // connect() is called.
            ensureAlive()
            onDisconnected("连接已断开，正在重连…")
            return
        }
        val json = jsonFor(groupId, msgType, content, fileId, duration, isPrivate)
        val sent = try {
            ws.send(json.toString())
        } catch (e: Exception) {
            android.util.Log.e("ChatWs", "ws.send exception", e)
            false
        }
        android.util.Log.i("ChatWs", "ws.send result=$sent")
        // send() returns false when OkHttp will not queue the frame, for example when the socket
        // is closing or its outgoing buffer is full; the socket is then replaced.
        if (!sent) {
            android.util.Log.w("ChatWs", "ws.send false, pending resend")
            pendingSend = json
            forceReconnect()
        }
    }

    // file_id is written only when a file is given. Every other field is always present, with
    // duration defaulting to 0.
    private fun jsonFor(
        groupId: Int,
        msgType: String,
        content: String,
        fileId: String?,
        duration: Int,
        isPrivate: Boolean
    ): JSONObject = JSONObject().apply {
        put("type", "send")
        put("group_id", groupId)
        put("msg_type", msgType)
        put("content", content)
        put("duration", duration)
        put("is_private", isPrivate)
        if (fileId != null) put("file_id", fileId)
    }

    // This sender and the next three drop the action silently when no socket is tracked. Unlike
    // sendTyping, they let an exception from send() reach the caller.
    fun sendPrivateViewed(messageId: Int) {
        val ws = webSocket ?: return
        val json = JSONObject().apply {
            put("type", "private_viewed")
            put("message_id", messageId)
        }
        ws.send(json.toString())
    }

    fun deleteMessage(messageId: Int, groupId: Int) {
        val ws = webSocket ?: return
        val json = JSONObject().apply {
            put("type", "delete")
            put("message_id", messageId)
            put("group_id", groupId)
        }
        ws.send(json.toString())
    }

    fun recallMessage(messageId: Int) {
        val ws = webSocket ?: return
        val json = JSONObject().apply {
            put("type", "recall")
            put("message_id", messageId)
        }
        ws.send(json.toString())
    }

    fun sendTyping(groupId: Int) {
        val ws = webSocket ?: return
        try {
            val json = JSONObject().apply {
                put("type", "typing")
                put("group_id", groupId)
            }
            ws.send(json.toString())
        } catch (_: Exception) {}
    }

    fun updateNickname(nickname: String) {
        val ws = webSocket ?: return
        val json = JSONObject().apply {
            put("type", "nickname")
            put("nickname", nickname)
        }
        ws.send(json.toString())
    }

    // Extra entries named type are skipped, so the signal type cannot be replaced. Only String,
    // Int, Boolean and JSONObject values are copied, so a Long or Double entry is left out.
    fun sendCallSignal(type: String, toUserId: Int, extra: Map<String, Any> = emptyMap()) {
        val ws = webSocket
        android.util.Log.i("WebRtcCallDbg", "sendCallSignal: type=$type to=$toUserId wsNull=${ws == null} connected=${webSocket != null}")
        if (ws == null) {
            android.util.Log.w("ChatWs", "sendCallSignal: webSocket null, ensureAlive + retry ($type -> $toUserId)")
            ensureAlive()
            // There is one retry only: after 1,500 ms the payload is built and sent if a socket is
            // tracked by then, otherwise it is logged and dropped.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                val nowWs = webSocket
                if (nowWs != null) {
                    val json = JSONObject().apply { put("type", type); put("to_user_id", toUserId); extra.forEach { if (it.key != "type") { when(it.value) { is String -> put(it.key,it.value); is Int -> put(it.key,it.value); is Boolean -> put(it.key,it.value); is JSONObject -> put(it.key,it.value) } } } }
                    try { nowWs.send(json.toString()) } catch (_: Exception) {}
                } else {
                    android.util.Log.e("ChatWs", "sendCallSignal: 重试后仍无连接，丢弃 ($type -> $toUserId)")
                }
            }, 1500)
            return
        }
        val json = JSONObject().apply { put("type", type); put("to_user_id", toUserId); extra.forEach { if (it.key != "type") { when(it.value) { is String -> put(it.key,it.value); is Int -> put(it.key,it.value); is Boolean -> put(it.key,it.value); is JSONObject -> put(it.key,it.value) } } } }
        ws.send(json.toString())
    }

    // Follows the same retry rule as the other overload, but copies every key of extra except
    // type, whatever its value type.
    fun sendCallSignal(toUserId: Int, signalType: String, extra: JSONObject? = null) {
        val ws = webSocket
        android.util.Log.i("WebRtcCallDbg", "sendCallSignal(2): type=$signalType to=$toUserId wsNull=${ws == null}")
        if (ws == null) {
            android.util.Log.w("ChatWs", "sendCallSignal(2): webSocket null, ensureAlive + retry ($signalType -> $toUserId)")
            ensureAlive()
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                val nowWs = webSocket
                if (nowWs != null) {
                    val json = JSONObject().apply { put("type", signalType); put("to_user_id", toUserId); extra?.keys()?.forEach { if (it != "type") put(it, extra.get(it)) } }
                    try { nowWs.send(json.toString()) } catch (_: Exception) {}
                } else {
                    android.util.Log.e("ChatWs", "sendCallSignal(2): 重试后仍无连接，丢弃 ($signalType -> $toUserId)")
                }
            }, 1500)
            return
        }
        val json = JSONObject().apply { put("type", signalType); put("to_user_id", toUserId); extra?.keys()?.forEach { if (it != "type") put(it, extra.get(it)) } }
        ws.send(json.toString())
    }

    // Keys of data are put after the fixed ones, so a data key named type or to_user_id replaces
    // them.
    fun sendCallEvent(callType: String, toUserId: Int, data: JSONObject? = null) {
        val ws = webSocket ?: return
        val json = JSONObject().apply {
            put("type", callType)
            put("to_user_id", toUserId)
            data?.keys()?.forEach { put(it, data.get(it)) }
        }
        ws.send(json.toString())
    }

    // Example: toUserId 258 is 0x00000102, which gives the header bytes 0, 0, 1, 2 ahead of the
    // opus bytes. Nothing is sent when no socket is tracked, and send errors are swallowed.
    fun sendCallBinary(toUserId: Int, opusFrame: ByteArray) {
        val ws = webSocket ?: return
        try {
            // Frame layout: 4-byte big-endian target user id followed by the opus payload
            val targetIdBytes = byteArrayOf(
                ((toUserId ushr 24) and 0xFF).toByte(),
                ((toUserId ushr 16) and 0xFF).toByte(),
                ((toUserId ushr 8) and 0xFF).toByte(),
                (toUserId and 0xFF).toByte()
            )
            val combined = targetIdBytes + opusFrame
            ws.send(ByteString.of(*combined))
        } catch (_: Exception) {}
    }

    // Starts a reconnect when no socket is tracked but does not queue the JSON, so that frame is
    // not sent.
    fun sendRawJson(json: JSONObject) {
        val ws = webSocket
        if (ws == null) {
            ensureAlive()
            return
        }
        try {
            ws.send(json.toString())
        } catch (_: Exception) {}
    }

    // Extra entries are written after type, session_id and to_uid without filtering, so an entry
    // with one of those names replaces it; values other than String, Int, Boolean and Long are
    // skipped.
    fun sendGroupCallSignal(type: String, sessionId: String, toUid: Int, extra: Map<String, Any> = emptyMap()) {
        val ws = webSocket
        if (ws == null) { ensureAlive(); return }
        val json = JSONObject().apply {
            put("type", type)
            put("session_id", sessionId)
            put("to_uid", toUid)
            extra.forEach { when(it.value) {
                is String -> put(it.key, it.value); is Int -> put(it.key, it.value)
                is Boolean -> put(it.key, it.value); is Long -> put(it.key, it.value)
            }}
        }
        try { ws.send(json.toString()) } catch (_: Exception) {}
    }

    // Created once and shared by every socket this manager opens, which is why onFailure and
    // onClosed compare their webSocket argument with the tracked one.
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            android.util.Log.i("ChatWs", "onOpen success")
            // Resets the silence window so that isAlive() counts from the open.
            lastActivityAt = System.currentTimeMillis()
            onConnected()
            val pending = pendingSend
            if (pending != null) {
                try {
                    // Uses the socket passed to onOpen rather than the field; if the send fails,
                    // pendingSend is kept for the next open.
                    val sent = webSocket.send(pending.toString())
                    android.util.Log.i("ChatWs", "pending resend result=$sent")
                    if (sent) pendingSend = null
                } catch (e: Exception) {
                    android.util.Log.e("ChatWs", "pending resend failed", e)
                }
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Any text frame counts as activity, even one of an unknown type or one that fails to
            // parse.
            lastActivityAt = System.currentTimeMillis()
            try {
                // Any parse error, including getJSONObject on a frame without data, lands in the
                // catch below and the frame is dropped; branches using optJSONObject instead
                // tolerate a missing data object.
                val root = JSONObject(text)
                val type = root.optString("type")
                when (type) {
                    "message" -> {
                        val data = root.getJSONObject("data")
                        val msg = ChatMessage.fromJson(data, AuthManager.chatUserId)
                        onMessage(msg)
                    }
                    "recalled" -> {
                        val data = root.getJSONObject("data")
                        onRecalled(data.optInt("message_id"))
                    }
                    "nickname_update" -> {
                        val data = root.getJSONObject("data")
                        onNicknameUpdate(data.optInt("user_id"), data.optString("nickname"))
                    }
                    "typing" -> {
                        val data = root.getJSONObject("data")
                        onTyping(data.optInt("group_id"), data.optInt("user_id"), data.optString("nickname"))
                    }
                    "connected" -> { }
                    "avatar_update" -> { val d = root.optJSONObject("data"); if (d != null) onAvatarUpdate(d.optInt("user_id"), d.optString("avatar")) }
                    "friend_request" -> onFriendRequest()
                    "friend_approved" -> onFriendApproved()
                    "presence" -> {
                        val data = root.getJSONObject("data")
                        onPresence(data.optInt("user_id"), data.optBoolean("online"))
                    }
                    "deleted" -> {
                        val data = root.getJSONObject("data")
                        onDeleted(data.optInt("message_id"))
                    }
                    "private_viewed" -> {
                        val data = root.getJSONObject("data")
                        onPrivateViewed(data.optInt("message_id"))
                    }
                    "destroyed" -> {
                        val data = root.getJSONObject("data")
                        onDestroyed(data.optInt("message_id"))
                    }
                    "clear_messages" -> {
                        val data = root.optJSONObject("data")
                        // The defaults apply only when data is absent. If data exists but lacks a
                        // key, optString gives "" and optLong gives 0, so a missing scope arrives
                        // as "" rather than "all".
                        onClearMessages(
                            data?.optString("scope") ?: "all",
                            data?.optString("month") ?: "",
                            data?.optLong("before_id") ?: -1L,
                            data?.optLong("group_id") ?: 0L,
                            data?.optString("notice") ?: "",
                            data?.optInt("user_id", 0) ?: 0
                        )
                    }
                    "system_notice" -> {
                        val data = root.optJSONObject("data")
                        onSystemNotice(data?.optString("text") ?: "系统通知")
                    }
                    "group_update" -> {
                        val data = root.optJSONObject("data")
                        if (data != null) {
                            val gid = data.optInt("group_id")
                            val action = data.optString("action")
                            val uids = data.optJSONArray("user_ids")
                            // Example: user_ids [3, 7] becomes listOf(3, 7), and an absent array
                            // gives an empty list. An element that cannot be read as an int
                            // throws, and the whole event is dropped.
                            val ids = if (uids != null) (0 until uids.length()).map { uids.getInt(it) } else emptyList()
                            onGroupUpdate(gid, action, ids, data)
                        }
                    }
                    "error" -> {
                        // Routed by fixed substrings of the server's message text: one substring
                        // marks a group-call error passed on with the whole frame, and two others
                        // go to onGroupNotFound. Any other error is reported through
                        // onDisconnected without closing the socket.
                        val err = root.optJSONObject("data")?.optString("message") ?: ""
                        if (err.contains("群语音")) {
                            onCallEvent("group_call_error", root)
                        } else if (err.contains("不在该群") || err.contains("缺少群ID")) {
                            onGroupNotFound(err)
                        } else {
                            onDisconnected(err)
                        }
                    }
                    "ping" -> { webSocket.send("{\"type\":\"pong\"}") }
                    "call_invite", "call_accept", "call_reject", "call_end",
                    "call_cancel", "call_ice",
                    "call_switch_request", "call_switch_accept", "call_switch_reject",
                    "call_data",
                    "group_call_active", "group_call_offer", "group_call_answer",
                    "group_call_ice", "group_call_mute", "group_call_unmute",
                    "group_call_end", "group_call_owner_change",
                    "group_call_member_update", "group_call_card_update",
                    "group_call_card_end" -> {
                        // Call events are passed on raw, with the full root object including type,
                        // for the call code to parse.
                        onCallEvent(type, root)
                    }
                }
            } catch (_: Exception) { }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A socket already dropped by connect(), forceReconnect() or disconnect() is no longer
            // the tracked one; its end is neither reported nor followed by a reconnect.
            if (synchronized(this@ChatWsManager) { webSocket !== this@ChatWsManager.webSocket }) return
            android.util.Log.e("ChatWs", "onFailure: ${t.javaClass.simpleName}: ${t.message}", t)
            // The drop is reported before the reconnect is scheduled, so listeners learn of it at
            // once rather than after the five-second wait.
            onDisconnected(t.message)
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Follows the same rule as onFailure. onClosed fires only after the close handshake
            // completes, since onClosing is not overridden.
            if (synchronized(this@ChatWsManager) { webSocket !== this@ChatWsManager.webSocket }) return
            onDisconnected(reason)
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (closedByUser) return
        // Cancels any earlier job so only one delayed reconnect is pending. The job runs on the
        // main dispatcher and checks again, since disconnect() may have run meanwhile.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // Example: a failure at t=0 leads to connect() at about t=5 s; a further call before
            // then cancels this job and restarts the five seconds.
            delay(5000)
            if (!closedByUser) connect()
        }
    }

    // Once the scope is cancelled, it cannot launch again, so no delayed reconnect can run after
    // this, even apart from the closedByUser check.
    fun destroy() {
        closedByUser = true
        reconnectJob?.cancel()
        webSocket?.close(1000, "destroy")
        webSocket = null
        scope.cancel()
    }
}

/*
 * Keeps one shared ChatWsManager for the whole process and forwards each of its events to
 * replaceable callback slots, so screens and services can attach and detach without rebuilding the
 * socket. A chat screen fills every slot through registerCallbacks and empties them with
 * unregisterCallbacks, while message events also fan out to a service slot and a notify slot that
 * outlive that screen. ensureConnected wakes the connection and starts a watchdog coroutine that
 * reconnects every 60 seconds when a chat token exists but the socket is not alive. disconnectAll
 * stops the watchdog, drops the manager and clears the service and notify slots; the next
 * getWsManager call builds a fresh manager.
 */
package com.pelneza.app.network

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.theme.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object WsConnectionHolder {
    private var wsManager: ChatWsManager? = null
    /**
     * Set true by registerCallbacks and set false by unregisterCallbacks and disconnectAll.
     */
    private var registered = false

    // ===== 消息主回调 =====
    private var onMessageCb: ((ChatMessage) -> Unit)? = null
    // 服务级消息回调（unregisterCallbacks 不会清除）
    private var serviceMessageCb: ((ChatMessage) -> Unit)? = null
    /**
     * Each remaining slot serves one ChatWsManager event; while a slot is null, that event is
     * dropped, because the forwarding lambdas use ?.invoke.
     */
    private var onRecalledCb: ((Int) -> Unit)? = null
    private var onNicknameCb: ((Int, String) -> Unit)? = null
    private var onConnectedCb: (() -> Unit)? = null
    private var onDisconnectedCb: ((String?) -> Unit)? = null
    private var onFriendRequestCb: (() -> Unit)? = null
    private var onFriendApprovedCb: (() -> Unit)? = null
    private var onPresenceCb: ((Int, Boolean) -> Unit)? = null
    private var onDeletedCb: ((Int) -> Unit)? = null
    private var onPrivateViewedCb: ((Int) -> Unit)? = null
    private var onDestroyedCb: ((Int) -> Unit)? = null
    /**
     * Arguments arrive in the order scope, month, beforeId, groupId, notice, userId, matching the
     * onClearMessages parameter of registerCallbacks.
     */
    private var onClearCb: ((String, String, Long, Long, String, Int) -> Unit)? = null
    private var onSystemNoticeCb: ((String) -> Unit)? = null
    private var onAvatarUpdateCb: ((Int, String) -> Unit)? = null
    private var onGroupUpdateCb: ((Int, String, List<Int>, org.json.JSONObject?) -> Unit)? = null
    private var onCallEventCb: ((String, org.json.JSONObject) -> Unit)? = null
    private var onGroupNotFoundCb: ((String?) -> Unit)? = null
    private var onTypingCb: ((Int, Int, String) -> Unit)? = null // groupId, userId, nickname
    // 通知回调（独立于聊天屏回调）
    private var notifyCb: ((ChatMessage) -> Unit)? = null

    @Synchronized
    fun getWsManager(): ChatWsManager {
        // Each lambda reads its callback field when an event arrives, not when the manager is
        // built, so later register or unregister calls take effect on the existing connection
        // without rebuilding it. The manager is created lazily on first use and reused until
        // disconnectAll clears it. Both hold the lock, as the watchdog calls this off the main thread.
        return wsManager ?: ChatWsManager(
            onMessage = { msg ->
                onMessageCb?.invoke(msg)
                serviceMessageCb?.invoke(msg)
                notifyCb?.invoke(msg)
            },
            onRecalled = { msgId -> onRecalledCb?.invoke(msgId) },
            onNicknameUpdate = { userId, nick -> onNicknameCb?.invoke(userId, nick) },
            onConnected = { onConnectedCb?.invoke() },
            onDisconnected = { reason -> onDisconnectedCb?.invoke(reason) },
            onFriendRequest = { onFriendRequestCb?.invoke() },
            onFriendApproved = { onFriendApprovedCb?.invoke() },
            onPresence = { userId, isOnline -> onPresenceCb?.invoke(userId, isOnline) },
            onDeleted = { msgId -> onDeletedCb?.invoke(msgId) },
            onPrivateViewed = { msgId -> onPrivateViewedCb?.invoke(msgId) },
            onDestroyed = { msgId -> onDestroyedCb?.invoke(msgId) },
            onClearMessages = { scope, month, beforeId, groupId, notice, userId ->
                onClearCb?.invoke(scope, month, beforeId, groupId, notice, userId)
            },
            onSystemNotice = { text -> onSystemNoticeCb?.invoke(text) },
            onAvatarUpdate = { userId, avatarUrl -> onAvatarUpdateCb?.invoke(userId, avatarUrl) },
            onGroupUpdate = { groupId, action, userIds, data ->
                onGroupUpdateCb?.invoke(groupId, action, userIds, data)
            },
            onGroupNotFound = { reason -> onGroupNotFoundCb?.invoke(reason) },
            onCallEvent = { eventType, data -> onCallEventCb?.invoke(eventType, data) },
            onTyping = { groupId, userId, nickname -> onTypingCb?.invoke(groupId, userId, nickname) },
        ).also { wsManager = it }
    }

    /**
     * True from registerNotifyCallback until unregisterNotifyCallback or disconnectAll clears the
     * slot.
     */
    fun hasNotifyCallback(): Boolean = notifyCb != null

    // ===== WS 心跳守护：定期检查存活，连接丢失自动重连 =====
    private val watchdogScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null or cancelled whenever no watchdog loop is running; the scope's SupervisorJob keeps it
     * usable after a loop fails or is cancelled, so startWatchdog can launch again.
     */
    private var watchdogJob: Job? = null

    fun startWatchdog() {
        // Makes repeated calls, such as one from each ensureConnected, a no-op while a loop is
        // running, so loops never stack.
        if (watchdogJob?.isActive == true) return
        watchdogJob = watchdogScope.launch {
            while (true) {
                // The wait comes before the check, so the first check runs 60 seconds after start;
                // ensureConnected has already called ensureAlive for the immediate case.
                // Cancellation through stopWatchdog ends the loop here, since delay sits outside
                // the try.
                delay(60_000L)
                // Exceptions from the check or the reconnect are swallowed, so one failed attempt
                // does not end the loop and the next tick tries again.
                try {
                    // With no manager, isWsAlive is false, so this reconnects through
                    // getWsManager, which builds a new manager first.
                    if (AuthManager.chatToken != null && !isWsAlive()) {
                        forceReconnectWs()
                    }
                } catch (_: Exception) { }
            }
        }
    }

    fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    fun ensureConnected() {
        // Without a chat token nothing happens: no manager is built and no watchdog starts.
        if (AuthManager.chatToken == null) return
        getWsManager().ensureAlive()
        startWatchdog()
    }

    @Synchronized
    fun disconnectAll() {
        // Screen slots set by registerCallbacks are not cleared here, so a manager built later by
        // getWsManager still forwards to them until unregisterCallbacks runs.
        registered = false
        serviceMessageCb = null
        notifyCb = null
        stopWatchdog()
        // Nulling the field after disconnect makes the next getWsManager call build a new manager
        // instead of reusing the closed one.
        wsManager?.disconnect()
        wsManager = null
    }

    /**
     * False when no manager exists yet or after disconnectAll.
     */
    fun isWsAlive(): Boolean = wsManager?.isAlive() ?: false

    fun forceReconnectWs() {
        if (AuthManager.chatToken == null) return
        // Unlike isWsAlive, this builds a manager if none exists before asking it to reconnect.
        getWsManager().forceReconnect()
    }

    fun sendMessage(groupId: Int, msgType: String, content: String, fileId: String? = null, duration: Int = 0, isPrivate: Boolean = false) {
        // Unlike ensureConnected, this does not check chatToken, and it builds the manager if none
        // exists.
        getWsManager().sendMessage(groupId, msgType, content, fileId, duration, isPrivate)
    }

    /** 注册聊天屏回调（离开时调用 unregisterCallbacks） */
    fun registerCallbacks(
        onMessage: (ChatMessage) -> Unit,
        onRecalled: (Int) -> Unit,
        onNicknameUpdate: (userId: Int, nickname: String) -> Unit,
        onConnected: () -> Unit,
        onDisconnected: (reason: String?) -> Unit,
        onFriendRequest: () -> Unit,
        onFriendApproved: () -> Unit,
        onPresence: (userId: Int, isOnline: Boolean) -> Unit,
        onDeleted: (msgId: Int) -> Unit,
        onPrivateViewed: (msgId: Int) -> Unit,
        onDestroyed: (msgId: Int) -> Unit,
        onClearMessages: (scope: String, month: String, beforeId: Long, groupId: Long, notice: String, userId: Int) -> Unit,
        onSystemNotice: (text: String) -> Unit,
        onAvatarUpdate: (userId: Int, avatarUrl: String) -> Unit,
        onGroupUpdate: (groupId: Int, action: String, userIds: List<Int>, data: org.json.JSONObject?) -> Unit,
        onCallEvent: (eventType: String, data: org.json.JSONObject) -> Unit = { _, _ -> },
        onGroupNotFound: (reason: String?) -> Unit = {},
        onTyping: (groupId: Int, userId: Int, nickname: String) -> Unit = { _, _, _ -> },
    ) {
        // Every screen slot is overwritten together, so a second registration fully replaces the
        // first; the three defaulted parameters store no-op lambdas, not null.
        onMessageCb = onMessage
        onRecalledCb = onRecalled
        onNicknameCb = onNicknameUpdate
        onConnectedCb = onConnected
        onDisconnectedCb = onDisconnected
        onFriendRequestCb = onFriendRequest
        onFriendApprovedCb = onFriendApproved
        onPresenceCb = onPresence
        onDeletedCb = onDeleted
        onPrivateViewedCb = onPrivateViewed
        onDestroyedCb = onDestroyed
        onClearCb = onClearMessages
        onSystemNoticeCb = onSystemNotice
        onAvatarUpdateCb = onAvatarUpdate
        onGroupUpdateCb = onGroupUpdate
        onCallEventCb = onCallEvent
        onGroupNotFoundCb = onGroupNotFound
        onTypingCb = onTyping
        registered = true
    }

    /** 注册通知回调（独立于聊天屏回调） */
    fun registerNotifyCallback(cb: (ChatMessage) -> Unit) {
        // Only one notify callback is held; registering again replaces the previous one.
        notifyCb = cb
    }

    /** 注册服务级消息回调（unregisterCallbacks 不会清除） */
    fun registerServiceCallbacks(onMessage: (ChatMessage) -> Unit) {
        // Only one service callback is held; it is replaced by the next registration and cleared
        // only by disconnectAll.
        serviceMessageCb = onMessage
    }

    fun unregisterNotifyCallback() {
        notifyCb = null
    }

    fun unregisterCallbacks() {
        registered = false
        // notifyCb and serviceMessageCb keep their values here, so incoming messages still reach
        // them after the screen leaves.
        onMessageCb = null
        onRecalledCb = null
        onNicknameCb = null
        onConnectedCb = null
        onDisconnectedCb = null
        onFriendRequestCb = null
        onFriendApprovedCb = null
        onPresenceCb = null
        onDeletedCb = null
        onPrivateViewedCb = null
        onDestroyedCb = null
        onClearCb = null
        onSystemNoticeCb = null
        onAvatarUpdateCb = null
        onGroupUpdateCb = null
        onCallEventCb = null
        onGroupNotFoundCb = null
        onTypingCb = null
    }
}

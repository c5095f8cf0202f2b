/*
 * Runs a foreground service that keeps the chat WebSocket alive through WsConnectionHolder and
 * turns messages received in the background into system notifications. On each start it checks the
 * chat-message toggle and goes foreground, then hides its own notification when silent mode is on.
 * It then ensures the connection, registers a message callback and arms a 60-second watchdog that
 * forces a reconnect when the socket is dead. The companion object holds static helpers for
 * message and call notifications and channel setup, plus the shared flags stopByUser and
 * silentMode, which onStartCommand resets on every start.
 */
package com.pelneza.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pelneza.app.MainActivity
import com.pelneza.app.R
import com.pelneza.app.network.WsConnectionHolder
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.ChatNotifyManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * 彩聊聊天服务 — 保持 WebSocket 长连接
 * 
 * 职责:
 * 1. 前台服务通知
 * 2. 维持 WebSocket 连接活跃
 * 3. 注册全局消息回调，后台收消息时推送系统通知
 */
class ChatForegroundService : Service() {
    /**
     * Static helpers, callable from anywhere with a Context and without a service instance.
     */
    companion object {
        private const val CHANNEL_ID = "pelneza_chat_channel"
        private const val CALL_CHANNEL_ID = "pelneza_call_channel"
        private const val MSG_CHANNEL_ID = "pelneza_msg_channel"
        private const val NOTIFICATION_ID = 1001
        /**
         * Also used as the PendingIntent request code for the call intent, so the call
         * PendingIntent never collides with the message ones keyed by group id or the service one
         * keyed by 0.
         */
        const val CALL_NOTIFICATION_ID = 2001
        // 标记是否被用户主动停止（区分系统回收 vs 手动关闭）
        @Volatile
        var stopByUser = false

        /**
         * Exceptions from startForegroundService, such as background-start restrictions on newer
         * Android versions, are swallowed, so a failed start is silent.
         */
        fun start(context: Context) {
            val intent = Intent(context, ChatForegroundService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
            }
        }

        fun stop(context: Context) {
            // Set before stopping so code checking the flag can tell a manual stop from a system
            // kill; onStartCommand sets it back to false on the next start.
            stopByUser = true
            try {
                context.stopService(Intent(context, ChatForegroundService::class.java))
            } catch (e: Exception) {
            }
        }

        /**
         * Plain static field, written here via setSilent and in onStartCommand from
         * AuthManager.hideServiceNotification.
         */
        var silentMode = false

        /**
         * Cancelling or re-posting under NOTIFICATION_ID acts on the same notification
         * startForeground posted, so toggling hides or restores the service notification without
         * restarting the service.
         */
        fun setSilent(context: Context, silent: Boolean) {
            silentMode = silent
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (silent) {
                nm.cancel(NOTIFICATION_ID)
            } else {
                nm.notify(NOTIFICATION_ID, buildNotification(context))
            }
        }

        fun updateNotification(context: Context, senderName: String) {
        }

        fun notifyNewMessage(context: Context, senderName: String, groupId: Int, preview: String) {
            // On Android 13 and later the message is dropped silently when notification permission
            // is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return
            }
            createChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("chat_group_id", groupId)
            }
            // Using groupId as the request code gives each group its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes its extras when a newer message arrives.
            val pendingIntent = PendingIntent.getActivity(
                context, groupId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, MSG_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(senderName)
                .setContentText(preview)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // There is one notification slot per group, so newer messages replace older ones. For
            // example, groupId 1234 maps to 3000 + 1234 = 4234, clear of the call notification's 2001.
            val notifId = 3000 + groupId
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(notifId, notification)
            } catch (e: Exception) {}
        }

        /**
         * The call notification is ongoing, not auto-cancelled and carries a full-screen intent,
         * so it stays until cancelIncomingCall removes it by the same id.
         */
        fun notifyIncomingCall(context: Context, fromName: String, video: Boolean) {
            try {
                createChannel(context)
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("incoming_call", true)
                }
                val pendingIntent = PendingIntent.getActivity(
                    context, CALL_NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notification = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(if (video) "视频来电" else "语音来电")
                    .setContentText("$fromName 邀请你通话")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true)
                    .build()
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(CALL_NOTIFICATION_ID, notification)
            } catch (e: Exception) {}
        }

        fun cancelIncomingCall(context: Context) {
            try { (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(CALL_NOTIFICATION_ID) } catch (e: Exception) {}
        }

        /**
         * Builds the minimal service notification: empty title and text on a channel of importance
         * none, shown at minimum priority.
         */
        private fun buildNotification(context: Context): Notification {
            createChannel(context)
            val intent = Intent(context, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        }

        /**
         * Runs before every notification is built; recreating an existing channel only updates its
         * name, so the message and call channels keep any importance the user changed.
         */
        private fun createChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 先删除服务频道再重建
            try { nm.deleteNotificationChannel(CHANNEL_ID) } catch (e: Exception) {}
            val channel = NotificationChannel(CHANNEL_ID, "彩聊服务", NotificationManager.IMPORTANCE_NONE).apply {
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
            val msgChannel = NotificationChannel(MSG_CHANNEL_ID, "彩聊新消息", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                enableLights(true)
            }
            nm.createNotificationChannel(msgChannel)
            val callChannel = NotificationChannel(CALL_CHANNEL_ID, "彩聊来电", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
            nm.createNotificationChannel(callChannel)
        }
    }

    // 轮询保活看门狗
    private val watchdog = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and re-posts itself after each check, so it keeps firing every 60
     * seconds until stopWsWatchdog removes it.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            try {
                if (!WsConnectionHolder.isWsAlive()) {
                    WsConnectionHolder.forceReconnectWs()
                }
            } catch (e: Exception) {}
            // Rescheduling sits outside the try, so one failing check never ends the chain.
            watchdog.postDelayed(this, 60_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 检查消息通知开关，如果关闭则不启动服务
        if (!ChatNotifyManager.isChatMsgEnabled(this)) {
            // Started through startForegroundService, it must still go foreground before stopping.
            startForeground(NOTIFICATION_ID, buildNotification(this))
            // Stopping right after startForeground ends the service while still meeting the
            // foreground requirement; START_NOT_STICKY keeps the system from restarting it.
            stopSelf()
            return START_NOT_STICKY
        }
        stopByUser = false
        silentMode = AuthManager.hideServiceNotification
        val notification = buildNotification(this)
        // startForeground must come first; the silent-mode cancel below only removes the visible
        // notification after the service is already foreground.
        startForeground(NOTIFICATION_ID, notification)
        if (silentMode) {
            // 静默模式下主动取消通知
            try {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIFICATION_ID)
            } catch (e: Exception) {}
        }

        try { WsConnectionHolder.ensureConnected() } catch (e: Exception) {}

        // 注册服务模式回调
        try {
            // The callback notifies only when the app is in the background, no other notify
            // callback is registered and system notifications are enabled, so messages are not
            // shown twice.
            WsConnectionHolder.registerServiceCallbacks { msg ->
                try {
                    val ctx = applicationContext
                    if (!ChatViewModel.appForeground && !WsConnectionHolder.hasNotifyCallback() && ChatNotifyManager.isSystemNotifyEnabled()) {
                        // Image and voice get fixed labels; other types are decrypted with the
                        // group's key and cut to 30 characters, so a 45-character text shows only
                        // its first 30, and a failed decrypt shows a placeholder.
                        val preview = when (msg.type) {
                            "image" -> "[图片]"
                            "voice" -> "[语音]"
                            else -> {
                                // 解密消息内容获取真实文字
                                val plain = ChatCrypto.decrypt(msg.content, msg.groupId)
                                (plain ?: "[无法解密]").take(30)
                            }
                        }
                        notifyNewMessage(ctx, msg.senderName, msg.groupId, preview)
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}

        // 启动保活看门狗
        startWsWatchdog()

        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // method again and restores the connection and watchdog.
        return START_STICKY
    }

    private fun startWsWatchdog() {
        // Removing pending posts first keeps repeated onStartCommand calls from stacking several
        // watchdog chains.
        watchdog.removeCallbacks(watchdogRunnable)
        watchdog.postDelayed(watchdogRunnable, 60_000)
    }

    private fun stopWsWatchdog() {
        watchdog.removeCallbacks(watchdogRunnable)
    }

    override fun onDestroy() {
        // The watchdog must be removed here, or its self-reposting runnable would keep running on
        // the main looper after the service is gone.
        stopWsWatchdog()
        super.onDestroy()
    }
}

/*
 * Registers the high-importance message notification channel, with vibration and lights on, on
 * devices that support channels.
 */
package com.pelneza.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** 聊天新消息通知渠道（与 ChatForegroundService 的消息渠道同 id），重复创建无副作用。 */
object ChatNotifier {
    const val CHANNEL_ID = "pelneza_msg_channel"

    fun createChannel(context: Context) {
        // Notification channels exist only from Android O, so older devices return here without
        // creating anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "彩聊新消息", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            enableLights(true)
        }
        nm.createNotificationChannel(channel)
    }
}

/*
 * Reads two notification switches from a private SharedPreferences file. Both default to on, and
 * nothing here writes them.
 */
package com.pelneza.app.ui.theme

import android.content.Context
import android.content.SharedPreferences

/** 通知开关（聊天消息、系统通知），默认开启。 */
object ChatNotifyManager {
    private const val PREFS = "chat_notify_prefs"
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun isChatMsgEnabled(ctx: Context): Boolean {
        if (prefs == null) init(ctx)
        return prefs?.getBoolean("chat_msg", true) ?: true
    }

    /**
     * Unlike isChatMsgEnabled, this does not call init, so it returns true before init.
     */
    fun isSystemNotifyEnabled(): Boolean = prefs?.getBoolean("system_notify", true) ?: true
}

/*
 * Sets up process-wide state at startup: it stores itself in instance for access from anywhere,
 * then initialises the auth, theme and chat-notify managers and creates the notification channel.
 */
package com.pelneza.app

import android.app.Application
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.ChatNotifyManager
import com.pelneza.app.ui.theme.ThemeManager
import com.pelneza.app.util.ChatNotifier

class LotteryApp : Application() {

    companion object {
        lateinit var instance: LotteryApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AuthManager.init(this)
        ThemeManager.init(this)
        ChatNotifyManager.init(this)
        ChatNotifier.createChannel(this)
    }
}

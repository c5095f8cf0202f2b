/*
 * Toggles hiding of the service notification, updating the UI flag, the stored AuthManager setting
 * and the running ChatForegroundService in one call.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.LotteryApp
import com.pelneza.app.service.ChatForegroundService
import com.pelneza.app.ui.theme.AuthManager

internal class HideNotifToggleHandler(private val hideNotifOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        hideNotifOn.value = enabled
        AuthManager.hideServiceNotification = enabled
        ChatForegroundService.setSilent(LotteryApp.instance, enabled)
    }
}

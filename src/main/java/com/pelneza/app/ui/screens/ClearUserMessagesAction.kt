/*
 * Clears a user's chat messages through AdminApi and toasts either a success message or the error
 * text. The confirmation state is dismissed only on success.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi

internal suspend fun clearUserMessagesAction(
    token: String,
    u: AdminUser,
    onToast: (String) -> Unit,
    confirmClear: MutableState<AdminUser?>,
    busy: MutableState<Boolean>
) {
    try {
        AdminApi.clearUserMessages(token, u.id)
        onToast("已清空 ${u.nickname} 的聊天记录")
        confirmClear.value = null
    } catch (e: Exception) {
        onToast(e.message ?: "操作失败")
    } finally {
        // The finally block resets the busy flag whether the call returned or threw.
        busy.value = false
    }
}

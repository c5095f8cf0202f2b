/*
 * Sets a user's status through AdminApi, toasts a message picked from the new and old status, then
 * calls usersTabReload. Errors become a toast.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun setUserStatusAndReload(
    token: String,
    u: AdminUser,
    nextStatus: String,
    onToast: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    all: MutableState<List<AdminUser>>
) {
    try {
        AdminApi.setUserStatus(token, u.id, nextStatus)
        // Any status other than "active" reads as disabling. For an activation, u.status still
        // holds the pre-call value, so a "pending" user gets the registration-approved text and
        // any other user gets the enabled text.
        onToast(
            if (nextStatus != "active") {
                "已禁用 ${u.nickname}"
            } else if (u.status == "pending") {
                "已通过 ${u.nickname} 的注册申请"
            } else {
                "已启用 ${u.nickname}"
            }
        )
        usersTabReload(scope, token, onToast, loading, all)
    } catch (e: Exception) {
        onToast(e.message ?: "操作失败")
    }
}

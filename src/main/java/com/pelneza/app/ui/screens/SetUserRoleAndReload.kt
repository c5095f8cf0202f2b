/*
 * Changes a user's role through AdminApi, toasts a message chosen by whether the new role is
 * "admin", then calls usersTabReload. Failures show the exception message or a fallback text.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun setUserRoleAndReload(
    token: String,
    u: AdminUser,
    nextRole: String,
    onToast: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    all: MutableState<List<AdminUser>>
) {
    try {
        AdminApi.setUserRole(token, u.id, nextRole)
        onToast(if (nextRole == "admin") "已设为管理员" else "已取消管理员")
        usersTabReload(scope, token, onToast, loading, all)
    } catch (e: Exception) {
        onToast(e.message ?: "操作失败")
    }
}

/*
 * Restores one trashed user through AdminApi, toasts the user's nickname on success, then reloads
 * the trash tab list.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun restoreTrashedUser(
    token: String,
    u: AdminUser,
    onToast: (String) -> Unit,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    list: androidx.compose.runtime.MutableState<List<AdminUser>>,
) {
    try {
        AdminApi.restoreUser(token, u.id)
        onToast("已恢复 ${u.nickname}")
        // The reload runs only after restoreUser returns; exceptions from either are toasted, with
        // fallback text when the message is null.
        reloadTrashTab(scope, token, onToast, loading, list)
    } catch (e: Exception) {
        onToast(e.message ?: "恢复失败")
    }
}

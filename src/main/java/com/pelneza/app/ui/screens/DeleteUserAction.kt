/*
 * Deletes a user through AdminApi, then clears the confirmation and passes the scope, loading flag
 * and user list state to usersTabReload. Any exception becomes a toast, and busy is reset in every
 * case.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteUserAction(
    token: String,
    u: AdminUser,
    onToast: (String) -> Unit,
    confirmDelete: MutableState<AdminUser?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    all: MutableState<List<AdminUser>>,
    busy: MutableState<Boolean>
) {
    try {
        AdminApi.deleteUser(token, u.id)
        onToast("已移入回收站：${u.nickname}")
        // This line runs only after deleteUser returns, so a failed delete leaves the confirmation
        // target set.
        confirmDelete.value = null
        usersTabReload(scope, token, onToast, loading, all)
    } catch (e: Exception) {
        onToast(e.message ?: "删除失败")
    } finally {
        busy.value = false
    }
}

/*
 * Deletes every message through AdminApi.clearMessages with scope "all" and no month, then reports
 * the deleted count in a toast. After that it closes the confirmation and passes scope, token and
 * the overview states to reloadOverview. Any exception becomes a toast instead, and the dialog
 * stays open.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun clearAllMessages(
    token: String,
    onToast: (String) -> Unit,
    confirmClearAll: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    stats: MutableState<JSONObject?>,
    byMonth: MutableState<List<Pair<String, Int>>>,
    busy: MutableState<Boolean>,) {
    try {
        val resp = AdminApi.clearMessages(token, "all", null)
        val data = resp.optJSONObject("data")
        // A missing data object gives a count of 0.
        onToast("已清空 ${data?.optInt("deleted_messages") ?: 0} 条消息")
        // As in clearMonthMessages, the dialog closes only after a successful delete. busy is always
        // reset in finally.
        confirmClearAll.value = false
        reloadOverview(scope, token, onToast, loading, stats, byMonth)
    } catch (e: Exception) {
        onToast(e.message ?: "清空失败")
    } finally { busy.value = false }
}

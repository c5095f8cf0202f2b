/*
 * Clears one month's messages via AdminApi and toasts the deleted count. On success it also closes
 * the month confirmation and calls reloadOverview; errors become toasts.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun clearMonthMessages(
    token: String,
    onToast: (String) -> Unit,
    monthInput: MutableState<String>,
    confirmClearMonth: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    stats: MutableState<JSONObject?>,
    byMonth: MutableState<List<Pair<String, Int>>>,
    busy: MutableState<Boolean>,) {
    try {
        // monthInput is sent here without checks; ClearMonthClick checks its shape before the
        // dialog opens.
        val resp = AdminApi.clearMessages(token, "month", monthInput.value)
        val data = resp.optJSONObject("data")
        onToast("已清空 ${data?.optInt("deleted_messages") ?: 0} 条消息")
        // An exception skips this line, so the dialog stays open.
        confirmClearMonth.value = false
        reloadOverview(scope, token, onToast, loading, stats, byMonth)
    } catch (e: Exception) {
        onToast(e.message ?: "清空失败")
    } finally { busy.value = false }
}

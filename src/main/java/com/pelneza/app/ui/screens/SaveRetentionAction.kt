/*
 * Parses both retention-day fields, sets saving to true, then saves them through the admin API in
 * a coroutine and passes the returned "data" object with the shared states to applySettings. The
 * finally block clears saving whether the call succeeds or throws, so saving never stays true
 * after the request ends.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveRetentionAction(
    private val scope: CoroutineScope,
    private val privateDays: MutableState<String>,
    private val normalDays: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val token: String,
    private val onToast: (String) -> Unit,
    private val regMode: MutableState<String>,
    private val clients: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Unparsable input falls back to the default retention periods
        val pd = privateDays.value.toIntOrNull() ?: 30
        val nd = normalDays.value.toIntOrNull() ?: 90
        // Set before launch, so the flag is already true by the time this call returns.
        saving.value = true
        scope.launch {
            try {
                val json = AdminApi.saveRetention(token, pd, nd)
                applySettings(privateDays, normalDays, regMode, clients, json.optJSONObject("data"))
                onToast("✅ 已保存")
            } catch (e: Exception) {
                onToast(e.message ?: "保存失败")
            } finally {
                saving.value = false
            }
        }
    }
}

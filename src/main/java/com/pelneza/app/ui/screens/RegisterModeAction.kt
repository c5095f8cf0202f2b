/*
 * Sends the chosen registration mode to the admin API in a coroutine, then hands the response's
 * "data" object and the four shared states to applySettings; the outcome is reported through
 * onToast.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RegisterModeAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val onToast: (String) -> Unit,
    private val privateDays: MutableState<String>,
    private val normalDays: MutableState<String>,
    private val regMode: MutableState<String>,
    private val clients: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(mode: String) {
        scope.launch {
            try {
                val json = AdminApi.setRegisterMode(token, mode)
                applySettings(privateDays, normalDays, regMode, clients, json.optJSONObject("data"))
                onToast("✅ 注册模式已更新")
            } catch (e: Exception) {
                // Any exception, including one with a null message, ends here as a toast instead
                // of escaping the coroutine.
                onToast(e.message ?: "保存失败")
            }
        }
    }
}

/*
 * Flips one client key in the allowed set, rejects a change that would leave it empty, and
 * otherwise updates local state and launches setAllowedClients.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 切换某客户端的接入开关；至少保留一个，变更后提交到服务端。 */
internal class ToggleClientAction(
    private val key: String,
    private val onToast: (String) -> Unit,
    private val scope: CoroutineScope,
    private val clients: MutableState<Set<String>>,
    private val token: String,
) : () -> Unit {
    override fun invoke() {
        val set = if (clients.value.contains(key)) {
            clients.value - key
        } else {
            clients.value + key
        }
        // With {web} and key web the result is empty, so only the toast appears and nothing
        // changes.
        if (set.isEmpty()) {
            onToast("至少保留一个客户端")
            return
        }
        // Local state changes before the server call, and a failed save only toasts without
        // reverting it.
        clients.value = set
        scope.launch { setAllowedClients(token, set, onToast) }
    }
}

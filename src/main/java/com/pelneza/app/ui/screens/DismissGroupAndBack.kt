/*
 * A click handler that hides the dismiss confirmation, starts the group dismiss request in the
 * background, then navigates back.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DismissGroupAndBack(
    private val coroutineScope: CoroutineScope,
    private val onBack: () -> Unit,
    private val showDismissConfirm: MutableState<Boolean>,
    private val groupId: Int
) : () -> Unit {
    override fun invoke() {
        showDismissConfirm.value = false
        // The request is launched and not awaited, so onBack runs without waiting for the server.
        coroutineScope.launch { dismissGroupRequest(groupId) }
        onBack()
    }
}

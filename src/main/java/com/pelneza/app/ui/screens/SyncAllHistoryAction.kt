/*
 * Callback that asks the chat view model to sync the entire message history.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.viewmodel.ChatViewModel

internal class SyncAllHistoryAction(
    private val chatVm: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        chatVm.syncAllHistory()
    }
}

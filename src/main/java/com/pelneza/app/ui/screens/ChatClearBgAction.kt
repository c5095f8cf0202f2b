/*
 * Click action that clears a group's conversation background by passing null to the view model,
 * then closes the background dialog at once.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.viewmodel.ChatViewModel

internal class ChatClearBgAction(
    private val viewModel: ChatViewModel,
    private val groupId: Int,
    private val showBgDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.setConversationBg(groupId, null, ChatBgClearedCallback)
        showBgDialog.value = false
    }
}

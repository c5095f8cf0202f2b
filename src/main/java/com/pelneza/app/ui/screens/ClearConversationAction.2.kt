package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

private class ClearConversationAction(
    private val viewModel: ChatViewModel,
    private val groupId: Int,
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The confirmation is hidden first, so it closes even if clearConversation throws.
        showClearConfirm.value = false
        viewModel.clearConversation(groupId)
    }
}

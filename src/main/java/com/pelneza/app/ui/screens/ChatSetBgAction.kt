/*
 * Click action that applies the chosen background string to the group through the view model, then
 * closes the dialog without waiting, since its result callback discards the outcome.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.viewmodel.ChatViewModel

internal class ChatSetBgAction(
    private val viewModel: ChatViewModel,
    private val groupId: Int,
    private val background: String,
    private val showBgDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.setConversationBg(groupId, background, ChatBgSelectedCallback)
        showBgDialog.value = false
    }
}

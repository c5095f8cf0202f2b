/*
 * Menu action that asks the view model to recall the selected message by its id, then closes the
 * menu.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.viewmodel.ChatViewModel

internal class RecallMessageAction(
    private val viewModel: ChatViewModel,
    private val menuMsg: ChatMessage,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        viewModel.recallMessage(menuMsg.id)
        showMsgMenu.value = null
    }
}

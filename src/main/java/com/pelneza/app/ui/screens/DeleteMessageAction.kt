/*
 * Menu action that asks the view model to delete the message by its id, passing a callback that
 * reports the outcome as a toast, and closes the menu.
 */
package com.pelneza.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.viewmodel.ChatViewModel

internal class DeleteMessageAction(
    private val viewModel: ChatViewModel,
    private val menuMsg: ChatMessage,
    private val context: Context,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessage(menuMsg.id, DeleteResultCallback(context))
        showMsgMenu.value = null
    }
}

/*
 * Menu action that stores the message for forwarding, closes the message menu and opens the
 * forward picker.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage

internal class ForwardMessageAction(
    private val menuMsg: ChatMessage,
    private val forwardMsg: MutableState<ChatMessage?>,
    private val showMsgMenu: MutableState<ChatMessage?>,
    private val showForwardPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The message is kept in its own state because showMsgMenu is cleared on the next line.
        forwardMsg.value = menuMsg
        showMsgMenu.value = null
        showForwardPicker.value = true
    }
}

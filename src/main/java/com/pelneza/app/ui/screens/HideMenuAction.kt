/*
 * Callable that closes the message menu by setting the selected-message state to null.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage

internal class HideMenuAction(
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        showMsgMenu.value = null
    }
}

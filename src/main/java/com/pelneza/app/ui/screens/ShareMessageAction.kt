/*
 * Menu action that passes the context, view model, message, display text and current image bitmap
 * to shareMessage, then closes the message menu.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.viewmodel.ChatViewModel

internal class ShareMessageAction(
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val menuMsg: ChatMessage,
    private val displayText: String,
    private val imageBitmap: MutableState<Bitmap?>,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // The bitmap is read at click time and may be null.
        shareMessage(context, viewModel, menuMsg, displayText, imageBitmap.value)
        showMsgMenu.value = null
    }
}

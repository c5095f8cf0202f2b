/*
 * Menu action that copies the selected message through copyMessage, then closes the message menu
 * by nulling its state.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage

internal class CopyMessageAction(
    private val context: Context,
    private val menuMsg: ChatMessage,
    private val displayText: String,
    private val imageBitmap: MutableState<Bitmap?>,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // The bitmap is read when invoked, so an image loaded after construction is used; it may
        // be null.
        copyMessage(context, menuMsg, displayText, imageBitmap.value)
        showMsgMenu.value = null
    }
}

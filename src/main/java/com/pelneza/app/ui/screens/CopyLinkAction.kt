/*
 * Menu action that looks for a URL in the message's display text, puts any URL found on the
 * clipboard as plain text with a short toast, then closes the message menu.
 */
package com.pelneza.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.components.extractUrl

internal class CopyLinkAction(
    private val displayText: String,
    private val context: Context,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        val url = extractUrl(displayText)
        if (url != null) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("\u94FE\u63A5", url))
            Toast.makeText(context, "\u5DF2\u590D\u5236\u94FE\u63A5", Toast.LENGTH_SHORT).show()
        }
        // Runs even when no URL was found, so the menu closes either way.
        showMsgMenu.value = null
    }
}

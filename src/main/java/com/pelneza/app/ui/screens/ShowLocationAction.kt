/*
 * Menu action that parses location info from the message; if parsing succeeds it stores the result
 * in navLoc, otherwise it shows a short toast.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.ChatMessage

internal class ShowLocationAction(
    private val menuMsg: ChatMessage,
    private val context: Context,
    private val navLoc: MutableState<LocInfo?>,
    private val showMsgMenu: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        val loc = parseLocInfo(menuMsg)
        if (loc != null) {
            navLoc.value = loc
        } else {
            Toast.makeText(context, "\u4F4D\u7F6E\u4FE1\u606F\u4E0D\u53EF\u7528", Toast.LENGTH_SHORT).show()
        }
        // Reached on both branches, so the menu closes whether or not parsing succeeded.
        showMsgMenu.value = null
    }
}

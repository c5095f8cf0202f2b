/*
 * Helpers for the chat room screen: loading the user's mute and pin flags for a private group into
 * Compose state, dismissing the keyboard, and the exit sequence that uses it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.pelneza.app.util.findActivity
import com.pelneza.app.viewmodel.ChatViewModel

internal suspend fun loadPrivateGroupSettings(
    groupId: Int,
    privateMuted: MutableState<Boolean>,
    privatePinned: MutableState<Boolean>
) {
    try {
        // Without a chat token the call returns and both states keep their current values; any
        // thrown exception is swallowed the same way.
        val token = AuthManager.chatToken ?: return
        val response = ChatApiClient.getGroupSettings(token, groupId)
        val me = response.optJSONObject("data")?.optJSONObject("me")
        // A missing data or me object, or a missing flag, yields false rather than keeping the old
        // value.
        privateMuted.value = me?.optBoolean("muted") == true
        privatePinned.value = me?.optBoolean("pinned") == true
    } catch (e: Exception) {}
}

// Hides the soft keyboard for the focused view and for the activity's root window.
internal fun hideIme(context: Context) {
    try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val activity = findActivity(context)
        val focused = activity?.currentFocus
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
        // Runs even when nothing has focus, so the keyboard is also dismissed through the root
        // window's token.
        val decorView = activity?.window?.decorView
        if (decorView != null) {
            imm.hideSoftInputFromWindow(decorView.windowToken, 0)
        }
    } catch (_: Exception) {
    }
}

internal fun leaveChat(viewModel: ChatViewModel, onNavigateBack: () -> Unit, context: Context) {
    hideIme(context)
    viewModel.deleteViewedPrivateMessages()
    viewModel.clearTyping()
    onNavigateBack()
}

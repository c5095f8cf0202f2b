/*
 * Packages the background-colour save as a () -> Unit function object so it can serve as a click
 * callback. The selected colour is read when the object is invoked, not when it is built.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Saves the chosen background colour in the background and closes the dialog right away.
private class SetBackgroundAction(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val viewModel: ChatViewModel,
    private val selColor: MutableState<String>,
    private val showBgDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val body = JSONObject().put("bg_color", selColor.value)
                ChatApiClient.updateGroupSettings(AuthManager.chatToken ?: "", groupId, body)
                viewModel.refreshConversations()
            } catch (e: Exception) {
                Toast.makeText(viewModel.context, "设置失败：" + e.message, Toast.LENGTH_SHORT).show()
            }
        }
        // This line runs before the launched request finishes, so the dialog is already closed
        // when the refresh or the error toast happens.
        showBgDialog.value = false
    }
}

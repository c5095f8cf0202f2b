/*
 * Confirms the nickname dialog by saving the trimmed input through the view model, then closing
 * the dialog.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class SaveNicknameAction(
    private val chatViewModel: ChatViewModel?,
    private val nicknameInput: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only input skips saving, but the dialog still closes afterwards.
        if (nicknameInput.value.isNotBlank()) {
            chatViewModel?.setNickname(nicknameInput.value.trim())
        }
        showNicknameDialog.value = false
    }
}

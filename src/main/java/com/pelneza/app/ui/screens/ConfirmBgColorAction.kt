/*
 * Click handler for the background color dialog: it launches SaveChatBackgroundColor in the given
 * scope for a non-blank selection, then closes the dialog without waiting for the save.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmBgColorAction(
    private val scope: CoroutineScope,
    private val selColor: MutableState<String>,
    private val groupId: Int,
    private val viewModel: ChatViewModel,
    private val showBgDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A blank selection skips the save, but the dialog still closes.
        if (selColor.value.isNotBlank()) {
            scope.launch {
                SaveChatBackgroundColor(groupId, viewModel, selColor).invoke()
            }
        }
        showBgDialog.value = false
    }
}

/*
 * Hides the clear-confirmation dialog first, then asks the view model to clear this group's
 * conversation with a callback that ignores the result.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class ClearConversationAction(private val viewModel: ChatViewModel, private val groupId: Int, private val showClearConfirm: MutableState<Boolean>) : () -> Unit { override fun invoke() { showClearConfirm.value = false; viewModel.clearConversation(groupId, ClearConfirmCallback) } }

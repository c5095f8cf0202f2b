/*
 * Confirms leaving a group: it clears the confirmation flag first, then asks
 * ChatViewModel.leaveGroup to leave groupId, passing onBack wrapped as the callback.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class LeaveConfirmAction(private val viewModel: ChatViewModel, private val groupId: Int, private val showLeaveConfirm: MutableState<Boolean>, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = false
        viewModel.leaveGroup(groupId, LeaveBackAction(onBack))
    }
}

/*
 * Runs a confirmed forward. It first clears the confirmation target and hides the picker, then
 * forwards the message through the view model and shows a toast only on failure.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.viewmodel.ChatViewModel

internal class ForwardConfirmAction(
    private val target: ForwardTarget,
    private val viewModel: ChatViewModel,
    private val targetMsg: ChatMessage,
    private val fwdConfirm: MutableState<ForwardTarget?>,
    private val showForwardPicker: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        fwdConfirm.value = null; showForwardPicker.value = false
        val done: (Boolean) -> Unit = ForwardResultToast(context)
        // A positive gid goes to the group path. Zero or below goes to the friend path: gid 0 with
        // peerId 42 forwards to peer 42.
        if (target.gid > 0) viewModel.forwardMessage(targetMsg, target.gid, done)
        else viewModel.forwardToFriend(targetMsg, target.peerId, done)
    }

}

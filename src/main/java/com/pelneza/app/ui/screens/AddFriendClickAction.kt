package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.Friend
import com.pelneza.app.viewmodel.ChatViewModel

/** 发送好友申请；成功后该账号记入 pendingSent，结果以 toast 提示。 */
internal class AddFriendClickAction(
    private val viewModel: ChatViewModel,
    private val friend: Friend,
    private val pendingSent: MutableState<Set<String>>,
    private val toast: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendFriendRequest(friend.username) { ok, msg ->
            toast.value = msg
            if (ok) pendingSent.value = pendingSent.value + friend.username
        }
    }
}

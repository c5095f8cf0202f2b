/*
 * Renders a switch row bound to the shared nickname-visibility flag, with every toggle passed to a
 * handler that updates both the flag and the view model.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class ShowNicknameRowContent(
    private val showNicknameOn: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A new handler is built on each composition, but it wraps the same state and view model.
        SwitchRow(
            title = "显示群成员昵称",
            checked = showNicknameOn.value,
            onCheckedChange = ShowNicknameSwitchHandler(viewModel, showNicknameOn),
            description = "开启后在聊天消息中显示昵称",
        )
    }
}

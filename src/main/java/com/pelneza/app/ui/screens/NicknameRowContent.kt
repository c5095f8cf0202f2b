package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelneza.app.ui.theme.AuthManager

internal class NicknameRowContent(
    private val mySettings: MutableState<MyGroupSettings?>,
    private val showNicknameDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Picks the group nickname if it is non-blank, then the account nickname, then a
        // placeholder. A group nickname of "  " falls through, and a null account nickname becomes
        // "" and then the placeholder.
        val nick = mySettings.value?.nicknameInGroup?.takeIf { it.isNotBlank() }
            ?: AuthManager.nickname.orEmpty().ifBlank { "未设置" }
        SettingsRow(
            title = "我在群里的昵称",
            value = nick,
            true,
            onClick = remember { { showNicknameDialog.value = true } },
        )
    }
}

/*
 * Shows a clickable settings row with empty value text that raises the search dialog flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 查找聊天记录 - 点击打开 SearchDialog
 */
class SearchRecordRowItem(
    private val showSearchDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The remembered lambda keeps the same instance across recompositions.
        SettingsRow("查找聊天记录", "", true, remember { { showSearchDialog.value = true } })
    }
}

/*
 * Renders a clickable settings row in a lazy list that sets the shared background-dialog flag, so
 * whichever composable observes it can show the dialog.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BgRowContent(
    private val showBgDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // remember keeps one click object across recompositions instead of rebuilding it each
        // time.
        SettingsRow(
            title = "设置当前聊天背景",
            value = "",
            true,
            onClick = remember { ShowBgDialogClick(showBgDialog) },
        )
    }
}

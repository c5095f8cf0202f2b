/*
 * Renders a clickable settings row in a lazy list whose click sets the shared clear-confirmation
 * flag, leaving the actual clearing to whoever observes that flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClearRowContent(
    private val showClearConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The remembered click object keeps the first state holder passed in.
        SettingsRow(
            title = "清空聊天记录",
            value = "",
            true,
            onClick = remember { ClearConfirmClick(showClearConfirm) },
        )
    }
}

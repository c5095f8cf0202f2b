/*
 * Lazy list item that emits a group management settings row only when isAdmin is true, and nothing
 * otherwise; clicking the row calls onOpenGroupManage.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupManageItemContent(private val isAdmin: Boolean, private val onOpenGroupManage: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (isAdmin) com.pelneza.app.ui.screens.SettingsRow("群管理", "", true, onClick = onOpenGroupManage)
    }
}

/*
 * Emits the "群聊" (group chats) section title in a lazy list item through ForwardSectionHeader.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.GroupsHeader(dimColor: Color) {
    ForwardSectionHeader("群聊", dimColor)
}

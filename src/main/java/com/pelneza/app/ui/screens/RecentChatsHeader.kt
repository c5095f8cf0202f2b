/*
 * Emits the "最近聊天" (recent chats) section title in a lazy list item through ForwardSectionHeader.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 转发列表"最近聊天"分组标题。 */
@Composable
internal fun LazyItemScope.RecentChatsHeader(dimColor: Color) {
    ForwardSectionHeader("最近聊天", dimColor)
}

/*
 * Shows one of two right-aligned status labels under a list item, chosen by comparing the peer's
 * read id in shared state with lastMineId.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatPeerReadReceipt(
    private val lastMineId: Int,
    private val dimColor: Color,
    private val peerReadId: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading intValue here makes the label recompose when peerReadId changes; ids at or above
        // lastMineId pick the first label, e.g. 12 vs 12 gives the first and 11 vs 12 the second.
        val readTxt = if (peerReadId.intValue >= lastMineId) "已读" else "未读"
        Text(
            text = readTxt,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp, end = 8.dp),
            color = dimColor,
            fontSize = 11.sp,
            textAlign = TextAlign.End
        )
    }
}

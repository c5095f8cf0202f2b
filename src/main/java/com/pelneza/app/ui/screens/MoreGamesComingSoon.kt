/*
 * Shows a small, centred fixed notice in the caller's dim colour, spanning the full row width, for
 * use as a lazy list item.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 「更多游戏」提示。
 */
@Composable
internal fun LazyItemScope.MoreGamesComingSoon(dim: Color) {
    // The padding is vertical only; horizontal centring comes from textAlign over the full-width
    // modifier.
    Text(
        text = "更多游戏陆续上线",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        textAlign = TextAlign.Center,
        fontSize = 12.sp,
        color = dim,
    )
}

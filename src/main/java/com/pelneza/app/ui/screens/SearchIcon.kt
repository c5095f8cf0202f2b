/*
 * Draws an 18dp magnifier icon in the caller's tint. Unlike ClearQueryIcon, it reads no state and
 * is always shown.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 搜索框前的放大镜图标。 */
@Composable
fun SearchIcon(tint: Color) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp),
        tint = tint)
}

/*
 * Supplies two stored composable lambdas that draw white Material icons for closing and
 * refreshing, so callers can pass them as ready-made slot content.
 */
package com.pelneza.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("unused")
object InlineWebViewComposables {
    /**
     * Padding is applied before size, so the glyph itself stays 20dp while the whole slot measures
     * 36dp wide (20 + 8 + 8) by 32dp tall (20 + 6 + 6).
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp).size(20.dp)
        )
    }

    /**
     * Styled the same as closeIcon; only the image and its accessibility label differ.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            tint = Color.White,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp).size(20.dp)
        )
    }
}

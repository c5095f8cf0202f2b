/*
 * Draws a thin horizontal divider line tinted by the supplied colour.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 分隔线，使用淡化的 dimColor
 */
class DimDividerItem(private val dimColor: Color) {
    @Composable
    operator fun invoke() {
        // Alpha 0.15 replaces the colour's own alpha, so the line always stays faint.
        HorizontalDivider(
            color = dimColor.copy(alpha = 0.15f)
        )
    }
}

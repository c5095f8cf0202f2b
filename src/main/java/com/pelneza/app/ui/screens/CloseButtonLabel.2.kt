package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Row-scoped button label content, drawn in the supplied dimColor.
 */
class CloseButtonLabel(
    private val dimColor: Color,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("\u5173\u95ed", color = dimColor)
    }
}

package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Row-scoped confirm button label content, drawn in goldColor.
 */
class ConfirmButtonLabel(
    private val goldColor: Color,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("\u786e\u5b9a", color = goldColor)
    }
}

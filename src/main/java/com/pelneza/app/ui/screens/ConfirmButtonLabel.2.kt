package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun RowScope.ConfirmButtonLabel(goldColor: Color) {
    // Drawn in goldColor, unlike the dim cancel and close labels.
    Text(text = "确定", color = goldColor)
}

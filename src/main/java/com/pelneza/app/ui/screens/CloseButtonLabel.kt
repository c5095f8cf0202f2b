/*
 * Shows the close text in the caller's dimmed color; the RowScope receiver means it is called
 * inside a Row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.CloseButtonLabel(dimColor: Color) {
    Text(text = "关闭", color = dimColor)
}

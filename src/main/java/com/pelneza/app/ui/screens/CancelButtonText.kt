/*
 * Shows the cancel label as text in the dimmed color the caller passes in, inside a row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.CancelButtonText(dimColor: Color) {
    Text("取消", color = dimColor)
}

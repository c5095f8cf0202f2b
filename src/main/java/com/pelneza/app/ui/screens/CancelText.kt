/*
 * Shows the Chinese cancel label in the dim colour the caller passes, inside a row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.CancelText(dimColor: Color) {
    Text("取消", color = dimColor)
}

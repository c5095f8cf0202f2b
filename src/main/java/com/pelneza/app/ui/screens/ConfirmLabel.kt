/*
 * Draws the fixed confirm text in the caller's color inside a row-scoped slot, such as a button.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ConfirmLabel(goldColor: Color) {
    Text("确定", color = goldColor)
}

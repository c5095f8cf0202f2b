package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 「取消」按钮 RowScope 内容。 */
@Composable
internal fun RowScope.CancelButtonLabel(dimColor: Color) {
    // Only the color varies by caller; the label text is fixed.
    Text("取消", color = dimColor)
}

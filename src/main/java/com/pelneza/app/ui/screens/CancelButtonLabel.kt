/*
 * Two RowScope overloads show the same cancel label text: one takes its color from the scheme's
 * onSurfaceVariant, the other is given a color directly.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 取消按钮文字，色用 cs.onSurfaceVariant。 */
@Composable
internal fun RowScope.CancelButtonLabel(cs: ColorScheme) {
    Text("取消", color = cs.onSurfaceVariant)
}

/** 「取消」按钮 RowScope 内容。 */
@Composable
internal fun RowScope.CancelButtonLabel(dimColor: Color) {
    Text("取消", color = dimColor)
}

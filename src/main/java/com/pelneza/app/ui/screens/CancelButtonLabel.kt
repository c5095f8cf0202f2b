package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 取消按钮文字，色用 cs.onSurfaceVariant。 */
@Composable
internal fun RowScope.CancelButtonLabel(cs: ColorScheme) {
    // The RowScope receiver limits this to row content, such as a button's.
    Text("取消", color = cs.onSurfaceVariant)
}

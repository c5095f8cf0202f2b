/*
 * Draws a fixed back label in the scheme's onSurfaceVariant color, for use inside a row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SetPwFormBackLabel(cs: ColorScheme) {
    Text("返回", color = cs.onSurfaceVariant)
}

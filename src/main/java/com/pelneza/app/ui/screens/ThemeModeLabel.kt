/*
 * Shows the current theme mode as secondary-colored 15sp text by mapping the stored mode string to
 * a Chinese label.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import com.pelneza.app.ui.theme.wxTextSecondary

@Composable
internal fun ThemeModeLabel(themeMode: State<String>) {
    // Any value other than "dark" or "light" shows the follow-system label.
    val themeText = when (themeMode.value) {
        "dark" -> "深色"
        "light" -> "浅色"
        else -> "跟随系统"
    }
    Text(themeText, color = wxTextSecondary(), fontSize = 15.sp)
}

/*
 * Composable hint that draws a fixed text in the dimColor given at construction.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class SearchHintLabel(
    private val dimColor: Color,
) {
    @Composable
    operator fun invoke() {
        Text("\u8f93\u5165\u5173\u952e\u8bcd", color = dimColor)
    }
}

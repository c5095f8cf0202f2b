/*
 * Composable label showing the fixed cancel text in the dim color supplied at construction, for
 * use in a Row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CancelDimTextLabel(private val dimColor: Color) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("取消", color = dimColor)
    }
}

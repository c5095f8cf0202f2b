/*
 * Composable label showing the fixed transfer prompt text in the gold color supplied at
 * construction, for use in a Row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class LeaveGoldTextLabel(private val goldColor: Color) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("去转让", color = goldColor)
    }
}

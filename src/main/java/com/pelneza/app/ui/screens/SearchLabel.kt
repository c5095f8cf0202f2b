/*
 * Renders a fixed label text in the colour passed at construction time.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SearchLabel(private val goldColor: Color) { @Composable fun RowScope.invoke() { Text("搜索", color = goldColor) } }

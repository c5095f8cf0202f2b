/*
 * Renders the grey 关闭 label used as a dialog's dismiss button, inside that button's RowScope.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ChatRoomScreen dismissButton
class CloseButtonText(private val dimColor: Color) { @Composable
                    fun RowScope.Content() { Text("关闭", color = dimColor) } }

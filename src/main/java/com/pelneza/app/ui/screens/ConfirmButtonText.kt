/*
 * Renders the 确定 label in the gold colour for a dialog's confirm button, inside that button's
 * RowScope.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ChatRoomScreen confirmButton
class ConfirmButtonText(private val goldColor: Color) { @Composable
                    fun RowScope.Content() { Text("确定", color = goldColor) } }

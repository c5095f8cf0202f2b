/*
 * Renders a fixed cancel caption in the given dim color; Content extends RowScope, so it must be
 * called inside a Row.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TransferOwnerCancelLabel(
    private val dimColor: androidx.compose.ui.graphics.Color
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        Text("取消", color = dimColor)
    }
}

/*
 * White 14sp text for the sync button that shows the sync percentage while syncing and a fixed
 * prompt otherwise.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SyncButtonLabel(syncing: Boolean, syncProg: Int) {
    // For example, when syncing is true and syncProg is 40, the label reads 同步中 40%.
    Text(
        text = if (syncing) "同步中 $syncProg%" else "一键同步历史消息",
        color = Color.White,
        fontSize = 14.sp
    )
}

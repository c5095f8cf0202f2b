/*
 * Renders the confirm-transfer caption, colored by whether the given selection state holds an id.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TransferOwnerConfirmLabel(
    private val goldColor: androidx.compose.ui.graphics.Color,
    private val dimColor: androidx.compose.ui.graphics.Color,
    private val selectedId: androidx.compose.runtime.MutableState<Int?>
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        // Reading selectedId.value here recomposes the Text on each selection change; any non-null
        // id, even 0, shows gold.
        Text("确认转让", color = if (selectedId.value != null) goldColor else dimColor)
    }
}

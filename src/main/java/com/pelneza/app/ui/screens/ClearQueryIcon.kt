/*
 * Shows an 18dp close icon beside the forward search field, but only while the shared query is
 * non-empty; tapping it writes an empty string into that same state.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 搜索词非空时显示清空按钮。 */
@Composable
internal fun ClearQueryIcon(fwdQuery: MutableState<String>, dimColor: Color) {
    // Returning before Icon emits nothing, so the icon disappears as soon as the query becomes
    // empty.
    if (fwdQuery.value.isEmpty()) return
    Icon(Icons.Filled.Close, contentDescription = "清空",
        modifier = Modifier.size(18.dp).clickable { fwdQuery.value = "" }, tint = dimColor)
}

/*
 * Shows the save button label, switching to an in-progress text while the busy flag is set.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UserEditSaveLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "保存中…" else "保存")
}

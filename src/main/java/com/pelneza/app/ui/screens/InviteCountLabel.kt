/*
 * Renders the invite label with the number of selected member ids, recomposing whenever the
 * selection set changes.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.InviteCountLabel(inviteSelected: MutableState<Set<Int>>) {
    Text("邀请（${inviteSelected.value.size}）")
}

/*
 * Shows the group-chat entry of the contacts list by passing ContactRow a fixed icon, the wxGreen
 * accent, a label and the caller's colors and click action.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelneza.app.ui.theme.wxGreen

@Composable
internal fun ContactsGroupsItem(
    cardColor: Color,
    textColor: Color,
    dimColor: Color,
    onOpenGroups: () -> Unit,
) {
    // The count argument is always 0 here, while the pending-requests row passes pendingCount.
    ContactRow(
        Icons.Filled.Group,
        wxGreen,
        "群聊",
        0,
        cardColor,
        textColor,
        dimColor,
        onOpenGroups,
    )
}

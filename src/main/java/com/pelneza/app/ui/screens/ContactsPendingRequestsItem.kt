/*
 * Shows the new-friends entry of the contacts list through ContactRow, with an orange accent and
 * the caller's pending request count.
 */
package com.pelneza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ContactsPendingRequestsItem(
    pendingCount: Int,
    cardColor: Color,
    textColor: Color,
    dimColor: Color,
    onOpenFriendRequests: () -> Unit,
) {
    // pendingCount goes into the count argument unchanged, and this function does not check
    // whether it is zero or negative.
    ContactRow(
        Icons.Filled.PersonAdd,
        Color(0xFFFF9500),
        "新的朋友",
        pendingCount,
        cardColor,
        textColor,
        dimColor,
        onOpenFriendRequests,
    )
}

/*
 * Shows the friend at one index of items as a FriendRow, with its open and delete actions bound to
 * that friend.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.pelneza.app.model.Friend

@Composable
internal fun FriendItemContent(
    items: List<Friend>,
    cardColor: Color,
    textColor: Color,
    dimColor: Color,
    goldColor: Color,
    onOpenFriendDetail: (Friend) -> Unit,
    deleteTarget: MutableState<Friend?>,
    index: Int,
) {
    val friend = items[index]
    FriendRow(
        friend,
        cardColor,
        textColor,
        dimColor,
        goldColor,
        remember(onOpenFriendDetail, friend) { { onOpenFriendDetail(friend) } },
        remember(friend) { { deleteTarget.value = friend } },
    )
}

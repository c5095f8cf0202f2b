/*
 * Fills the contacts lazy list: two fixed rows for pending requests and groups come first, then
 * each section of the sorted map adds a header and that section's friends. Colors and callbacks
 * pass through unchanged to the row composables, and every friend row gets the same delete-target
 * state.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.pelneza.app.model.Friend
import java.util.SortedMap

private class ContactsListContent(
    private val grouped: SortedMap<String, List<Friend>>,
    private val pendingCount: Int,
    private val cardColor: Color,
    private val textColor: Color,
    private val dimColor: Color,
    private val onOpenFriendRequests: () -> Unit,
    private val onOpenGroups: () -> Unit,
    private val goldColor: Color,
    private val onOpenFriendDetail: (Friend) -> Unit,
    private val deleteTarget: MutableState<Friend?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            ContactsPendingRequestsItem(
                pendingCount = pendingCount,
                cardColor = cardColor, textColor = textColor, dimColor = dimColor,
                onOpenFriendRequests = onOpenFriendRequests
            )
        }
        scope.item {
            ContactsGroupsItem(
                cardColor = cardColor, textColor = textColor, dimColor = dimColor,
                onOpenGroups = onOpenGroups
            )
        }
        // SortedMap iterates in key order, so section headers appear sorted; an empty map leaves
        // only the two fixed rows.
        grouped.forEach { (section, friends) ->
            scope.item(key = "hdr_$section") { ContactsLetterHeader(section, dimColor) }
            // Rows are keyed by friend id, so an id appearing twice anywhere in the list makes
            // Compose reject the duplicate key.
            scope.items(friends.size, key = { friends[it].id }) { i ->
                FriendItemContent(friends, cardColor, textColor, dimColor, goldColor, onOpenFriendDetail, deleteTarget, i)
            }
        }
    }
}

package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Fills the forward-target list: a header per non-empty section, then one row per target.
// Tapping a row stores that target in the confirmation state.
internal class ForwardTargetListContent(
    private val recentShown: List<ForwardTarget>,
    private val friendShown: List<ForwardTarget>,
    private val groupShown: List<ForwardTarget>,
    private val dimColor: androidx.compose.ui.graphics.Color,
    private val textColor: androidx.compose.ui.graphics.Color,
    private val goldColor: androidx.compose.ui.graphics.Color,
    private val fwdConfirmState: MutableState<ForwardTarget?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Sections are emitted in a fixed order: recent, friends, groups. An empty section adds
     * neither a header nor rows.
     */
    override fun invoke(scope: LazyListScope) {
        if (recentShown.isNotEmpty()) {
            // Lazy-list keys must be unique across the whole list, or Compose throws. The header
            // keys differ per section, and each section supplies its own row-key function.
            scope.item(key = "__h_recent", content = RecentHeader(dimColor))
            // remember(target) keeps one click lambda per target, so recomposition passes the row
            // the same instance until the target changes.
            scope.items(recentShown, key = RecentTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
        if (friendShown.isNotEmpty()) {
            scope.item(key = "__h_friend", content = FriendHeader(dimColor))
            scope.items(friendShown, key = FriendTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
        if (groupShown.isNotEmpty()) {
            scope.item(key = "__h_group", content = GroupHeader(dimColor))
            scope.items(groupShown, key = GroupTargetKey) { target ->
                ForwardTargetRow(target, textColor, dimColor, goldColor, remember(target) { { fwdConfirmState.value = target } })
            }
        }
    }
}

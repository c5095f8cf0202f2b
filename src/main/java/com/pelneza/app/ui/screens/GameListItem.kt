package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelneza.app.util.GameInfo

@Composable
internal fun LazyItemScope.GameListItem(items: List<Any?>, onOpenGame: (GameInfo) -> Unit, index: Int) {
    // The entry at index must be a non-null GameInfo or this cast throws.
    val game = items[index] as GameInfo
    GameCard(game, { onOpenGame(game) })
}

/*
 * Renders the game at a given index as a card whose click opens that same game.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelneza.app.util.GameInfo

@Composable
internal fun LazyItemScope.GameListItem(items: List<GameInfo>, onOpenGame: (GameInfo) -> Unit, index: Int) {
    val game = items[index]
    GameCard(game, { onOpenGame(game) })
}

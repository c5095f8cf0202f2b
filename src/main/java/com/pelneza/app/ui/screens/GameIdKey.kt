/*
 * Supplies each game's id as its lazy list item key.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.util.GameInfo

internal object GameIdKey : (GameInfo) -> Any {
    override fun invoke(game: GameInfo): Any = game.id
}

/*
 * Maps a list index to a key by applying key to the Friend at that index.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Friend

internal class KeyForIndex(
    private val key: (Friend) -> Any,
    private val items: List<Friend>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

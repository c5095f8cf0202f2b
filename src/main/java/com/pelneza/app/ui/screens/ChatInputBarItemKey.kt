/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package com.pelneza.app.ui.screens

private class ChatInputBarItemKey(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}

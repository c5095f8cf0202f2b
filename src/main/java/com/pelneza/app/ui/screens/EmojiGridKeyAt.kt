/*
 * Maps a grid index to the key computed for the emoji at that index.
 */
package com.pelneza.app.ui.screens

private class EmojiGridKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

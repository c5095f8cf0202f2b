/*
 * Maps a grid index to the content type of the emoji at that index.
 */
package com.pelneza.app.ui.screens

private class EmojiGridContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

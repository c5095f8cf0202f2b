/*
 * Maps a list index to a content type by applying contentType to the Friend at that index.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Friend

internal class ContentTypeForIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

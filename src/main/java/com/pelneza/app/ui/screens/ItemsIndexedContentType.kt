package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage

import kotlin.Pair
import kotlin.Triple

class ItemsIndexedContentType(
    private val items: List<Pair<String, Triple<String, String?, ChatMessage?>>>
) : (Int) -> Any? {
    // No content type is given for any item.
    override fun invoke(index: Int): Any? = items[index].let { null }
}

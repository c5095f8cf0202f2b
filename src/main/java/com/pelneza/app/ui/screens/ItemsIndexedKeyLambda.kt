/*
 * Adapts a key function that takes both index and item into the index-only key lambda a lazy list
 * expects, looking the item up in items.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage

import kotlin.Pair
import kotlin.Triple

class ItemsIndexedKeyLambda(
    private val key: (Int, Pair<String, Triple<String, String?, ChatMessage?>>) -> String,
    private val items: List<Pair<String, Triple<String, String?, ChatMessage?>>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

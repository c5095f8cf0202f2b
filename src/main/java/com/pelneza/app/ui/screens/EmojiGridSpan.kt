/*
 * Adapts a span function that takes the emoji string into one that takes a grid index, looking up
 * the emoji in items.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiGridSpan(
    private val span: (LazyGridItemSpanScope, String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

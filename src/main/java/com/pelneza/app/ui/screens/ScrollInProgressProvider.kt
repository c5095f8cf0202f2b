/*
 * Lets callers poll whether the list is scrolling, reading LazyListState on each call instead of
 * caching it.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollInProgressProvider(
    private val listState: LazyListState
) : () -> Boolean {
    override fun invoke(): Boolean = listState.isScrollInProgress
}

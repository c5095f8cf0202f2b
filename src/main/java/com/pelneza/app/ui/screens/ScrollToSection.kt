/*
 * Animates the list to the item index stored for a section key; an unknown key leaves the list
 * where it is.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToSection(
    sectionIndex: LinkedHashMap<String, Int>,
    sectionKey: String,
    listState: LazyListState
) {
    sectionIndex[sectionKey]?.let { listState.animateScrollToItem(it) }
}

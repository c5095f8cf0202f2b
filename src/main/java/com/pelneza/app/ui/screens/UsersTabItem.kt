/*
 * Renders the user at a list index as a card; clicking it stores that user in acting.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.UsersTabItem(
    index: Int,
    items: List<AdminUser>,
    acting: MutableState<AdminUser?>,
) {
    val u = items[index]
    UserCard(u) { acting.value = u }
}

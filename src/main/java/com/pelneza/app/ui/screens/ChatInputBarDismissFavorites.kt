/*
 * Callback that hides the favorites panel by setting its shared visibility state to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

private class ChatInputBarDismissFavorites(
    private val showFavoritesState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFavoritesState.value = false
    }
}

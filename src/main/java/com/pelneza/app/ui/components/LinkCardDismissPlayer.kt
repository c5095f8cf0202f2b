/*
 * Callback that dismisses the player by setting the shared showPlayer flag false.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardDismissPlayer(private val showPlayer: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPlayer.value = false
    }
}

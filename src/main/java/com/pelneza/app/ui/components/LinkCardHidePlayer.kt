/*
 * Clears the showPlayer flag, the same effect as LinkCardDismissPlayer's invoke.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardHidePlayer(private val showPlayer: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPlayer.value = false
    }
}

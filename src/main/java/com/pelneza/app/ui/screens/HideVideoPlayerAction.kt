/*
 * Callable that hides the video player by setting its state to null.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideVideoPlayerAction(
    private val showVideoPlayer: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        showVideoPlayer.value = null
    }
}

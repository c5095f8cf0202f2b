package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// 播放/暂停按钮的切换回调
internal class PlayPauseAction(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Branches on player.isPlaying, not the flag, so a stale flag cannot invert the toggle.
        if (player.isPlaying) {
            player.pause()
            isPlaying.value = false
        } else {
            player.play()
            isPlaying.value = true
        }
    }
}

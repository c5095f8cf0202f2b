package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// 播放/暂停按钮的切换回调
internal class PlayPauseAction(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Branches on the requested playback (playWhenReady), not the flag, so a stale flag cannot
        // invert the toggle and a tap while buffering still pauses.
        if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
            player.pause()
            isPlaying.value = false
        } else {
            player.play()
            isPlaying.value = true
        }
    }
}

/*
 * Suspends forever and copies the player position into state every 500 ms. It ends only when its
 * coroutine is cancelled.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

// 轮询更新播放位置：每 500ms 读取一次当前播放时间
internal suspend fun pollPlaybackPosition(
    positionMs: MutableLongState,
    player: ExoPlayer
) {
    while (true) {
        positionMs.value = player.currentPosition.coerceAtLeast(0L)
        // delay is the suspension point where cancelling the calling coroutine stops this loop.
        delay(500)
    }
}

/*
 * Turns the dragged fraction into a target position in milliseconds, seeks there, then ends the
 * seeking state.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// 提交 seek：把进度比例乘以总时长得到目标毫秒值并调用播放器 seek
internal class SeekCommitAction(
    private val player: ExoPlayer,
    private val durationMs: MutableLongState,
    private val seekValue: MutableFloatState,
    private val seeking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        try {
            // For example, 0.25 × 120000 ms gives seekTo(30000), and a duration of 0 seeks to 0.
            player.seekTo((seekValue.value * durationMs.value).toLong())
        } catch (e: Exception) {
        }
        // This runs even if the seek throws, so seeking never stays stuck at true.
        seeking.value = false
    }
}

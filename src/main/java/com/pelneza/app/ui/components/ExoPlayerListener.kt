/*
 * Copies ExoPlayer events into caller-owned Compose state. Buffering sets the loading flag, the
 * ready state clears it and records the duration, and the end of playback clears the playing flag
 * and cancels the position-polling job. Errors stop loading and set a message for the UI.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

// ExoPlayer 事件监听器：处理缓冲状态变化、播放状态同步和错误回调
internal class ExoPlayerListener(
    private val isLoading: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val pollJob: MutableState<Job?>,
    private val errorText: MutableState<String?>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any other state, such as idle, leaves every holder unchanged.
        when (playbackState) {
            // 缓冲中：显示加载动画
            Player.STATE_BUFFERING -> isLoading.value = true
            // 准备就绪：隐藏加载动画，读取视频总时长
            Player.STATE_READY -> {
                isLoading.value = false
                // A duration that is not yet known comes back negative, so it is clamped to 0 for
                // the seek math.
                durationMs.value = player.duration.coerceAtLeast(0L)
            }
            // 播放结束：取消轮询任务，重置播放状态
            Player.STATE_ENDED -> {
                isPlaying.value = false
                // The job is cancelled but left in the holder.
                pollJob.value?.cancel()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isLoading.value = false
        // Loading is cleared first so the spinner does not sit over the error message.
        errorText.value = "视频加载失败，请检查链接是否有效"
    }
}

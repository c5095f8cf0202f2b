/*
 * Undoes the player setup when the enclosing effect is disposed. It stops polling, releases the
 * player, shows the system bars again and restores the recorded screen orientation.
 */
package com.pelneza.app.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

// 清理资源：取消轮询任务、释放播放器、恢复系统UI和屏幕方向
internal class PlayerDisposable(
    private val pollJob: MutableState<Job?>,
    private val player: ExoPlayer,
    private val insetsController: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val originalOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // Polling is cancelled first so it cannot read position from a released player.
        pollJob.value?.cancel()
        // Release errors are swallowed so the UI restore steps below still run.
        try {
            player.release()
        } catch (e: Exception) {
        }
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        // With no recorded orientation, unspecified hands orientation back to the system.
        activity?.requestedOrientation = originalOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

/*
 * A disposal result that releases the MediaPlayer held in shared state when the effect is
 * disposed. A null player is skipped.
 */
package com.pelneza.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class MediaPlayerDisposable(
    private val mediaPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.value?.release()
    }

}

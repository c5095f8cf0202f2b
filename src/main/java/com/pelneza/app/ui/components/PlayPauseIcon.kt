/*
 * Composable play/pause icon. It shows pause while isPlaying is true and play otherwise, so it
 * shows the action a tap performs. Reading the flag inside invoke makes it recompose when playback
 * state changes.
 */
package com.pelneza.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 播放/暂停图标：根据当前播放状态切换图标和描述文字
internal class PlayPauseIcon(
    private val isPlaying: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The content description follows the same flag as the image, so accessibility text always
        // matches the icon on screen.
        Icon(
            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying.value) "暂停" else "播放",
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .size(26.dp),
            tint = Color.White
        )
    }
}

/*
 * Converts a download progress percent held in state into a fraction, for example 45 to 0.45.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DownloadProgressFraction(
    private val downloadProgress: MutableState<Int>
) : () -> Float {
    /**
     * Zero or negative progress yields 0f.
     */
    override fun invoke(): Float = if (downloadProgress.value > 0) {
        downloadProgress.value / 100f
    } else {
        0f
    }
}

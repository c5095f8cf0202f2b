/*
 * Tap handler that stops voice playback through the view model on any tap, ignoring the tap
 * position.
 */
package com.pelneza.app.ui.screens

import androidx.compose.ui.geometry.Offset

import com.pelneza.app.viewmodel.ChatViewModel

internal class StopVoicePlaybackOnTap(
    private val viewModel: ChatViewModel
) : (Offset) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") offset: Offset) {
        viewModel.stopVoicePlayback()
    }
}

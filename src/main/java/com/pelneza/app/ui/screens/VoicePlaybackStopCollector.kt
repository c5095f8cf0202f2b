/*
 * Flow collector that stops the voice queue whenever true is emitted; false values do nothing.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.viewmodel.ChatViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class VoicePlaybackStopCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) viewModel.stopVoiceQueueIfPlaying()
    }
}

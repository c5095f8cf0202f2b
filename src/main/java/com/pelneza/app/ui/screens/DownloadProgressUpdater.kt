package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Coroutine block that publishes a download progress value to the UI state
internal class DownloadProgressUpdater(
    private val progress: Int,
    private val downloadProgress: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Assigns the value fixed at construction, so each progress step needs its own instance.
        downloadProgress.value = progress
    }
}

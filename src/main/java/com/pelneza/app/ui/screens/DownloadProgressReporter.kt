/*
 * Pushes a download progress value into Compose state, making the write on the main thread.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDownloadProgress(
    progress: Int,
    downloadProgress: MutableState<Int>
) {
    // Callers on background dispatchers suspend here until the main dispatcher has made the write.
    withContext(Dispatchers.Main) {
        downloadProgress.value = progress
    }
}

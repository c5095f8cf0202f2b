/*
 * Suspend callback that clears the downloading flag, then runs the optional video click handler,
 * returning null when none is set.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class VideoDownloadDone(
    private val onVideoClick: (() -> Unit)?,
    private val downloading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        downloading.value = false
        return onVideoClick?.invoke()
    }
}

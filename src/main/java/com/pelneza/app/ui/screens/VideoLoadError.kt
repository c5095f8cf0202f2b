/*
 * Suspend callback for a failed video load that clears the downloading flag and shows a short
 * toast with the exception's message appended.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class VideoLoadError(
    private val context: Context,
    private val e: Exception,
    private val downloading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloading.value = false
        Toast.makeText(context, "\u89C6\u9891\u52A0\u8F7D\u5931\u8D25: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

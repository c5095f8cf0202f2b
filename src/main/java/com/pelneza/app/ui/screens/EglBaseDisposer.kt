/*
 * Releases the wrapped EglBase when a Compose DisposableEffect leaves composition.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.EglBase

internal class EglBaseDisposer(
    private val eglBase: EglBase
) : DisposableEffectResult {
    override fun dispose() {
        eglBase.release()
    }
}

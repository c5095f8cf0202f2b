/*
 * Releases the EGL context it was given when a DisposableEffect ends.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.EglBase

/** DisposableEffect 结果：release callEglBase */
internal class EglBaseDisposable(private val callEglBase: EglBase) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        callEglBase.release()
    }
}

/*
 * Sets a renderer's mirroring from the manager's front-camera state.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager
import org.webrtc.SurfaceViewRenderer

/**
 * The state is read once per call, so a later camera switch needs another call.
 */
internal val FrontCameraMirror: (SurfaceViewRenderer) -> Unit = { renderer ->
    renderer.setMirror(WebRtcCallManager.frontCameraState.value)
}

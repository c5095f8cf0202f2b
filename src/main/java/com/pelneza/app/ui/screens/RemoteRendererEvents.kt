/*
 * Logs remote video rendering events under the CallScreen tag.
 */
package com.pelneza.app.ui.screens

import android.util.Log
import org.webrtc.RendererCommon

/** 远端视频渲染回调 */
internal val RemoteRendererEvents = object : RendererCommon.RendererEvents {
    // Fires once when the first remote frame is drawn.
    override fun onFirstFrameRendered() { Log.i("CallScreen", "远端视频首帧已渲染 ✓") }
    // w and h are the frame size in pixels, and r is the rotation in degrees.
    override fun onFrameResolutionChanged(w: Int, h: Int, r: Int) {
        Log.i("CallScreen", "远端视频帧 ${w}x${h} rot=$r")
    }
}

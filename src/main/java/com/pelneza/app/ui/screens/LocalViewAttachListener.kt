/*
 * Cleans up a local preview renderer when its view leaves the window: it unhooks the renderer from
 * the preview track, then frees it.
 */
package com.pelneza.app.ui.screens

import android.view.View
import com.pelneza.app.call.WebRtcCallManager
import org.webrtc.SurfaceViewRenderer

/** 本地预览 SurfaceViewRenderer：移除 sink 并 release */
internal val LocalViewAttachListener = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    // The sink is removed before release so the track stops pushing frames into a freed renderer.
    // With no preview track, only release runs.
    override fun onViewDetachedFromWindow(v: View) {
        WebRtcCallManager.localVideoTrackForPreview?.removeSink(v as SurfaceViewRenderer)
        (v as SurfaceViewRenderer).release()
    }
}

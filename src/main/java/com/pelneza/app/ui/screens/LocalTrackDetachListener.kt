/*
 * On window detach, removes the view from the local video track and releases it.
 */
package com.pelneza.app.ui.screens

import android.view.View
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal class LocalTrackDetachListener(
    private val localTrack: VideoTrack
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        (v as SurfaceViewRenderer).also {
            localTrack.removeSink(it)
            it.release()
        }
    }
}

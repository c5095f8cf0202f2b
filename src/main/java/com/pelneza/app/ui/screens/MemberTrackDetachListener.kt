/*
 * Cleanup listener for a member's video view; attaching to a window is ignored.
 */
package com.pelneza.app.ui.screens

import android.view.View
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** View detach 时从视频轨移除 sink 并释放渲染器 */
internal class MemberTrackDetachListener(
    private val track: VideoTrack
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        (v as SurfaceViewRenderer).also {
            // Sink removal comes first, so the track stops delivering frames before release.
            track.removeSink(it)
            it.release()
        }
    }
}

/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView that can be added to a VideoTrack as a sink; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void release() {}
}

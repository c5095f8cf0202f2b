/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import android.content.Context;

/** A camera that captures into a VideoSource and can switch between front and back. */
public interface CameraVideoCapturer {
    /** Told the result of switchCamera. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events; the callers pass null. */
    interface CameraEventsHandler {}

    void initialize(
            SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();

    void switchCamera(CameraSwitchHandler switchHandler);
}

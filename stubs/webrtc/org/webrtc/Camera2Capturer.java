/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import android.content.Context;

/** A camera capturer that makes no frames; switchCamera toggles between cameras "0" and "1". */
public class Camera2Capturer implements CameraVideoCapturer {
    // Read and written only on the signalling thread after construction.
    private String cameraName;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(
            SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {}

    @Override
    public void startCapture(int width, int height, int framerate) {}

    @Override
    public void stopCapture() {}

    @Override
    public void dispose() {}

    /** Switches to the other camera and reports whether it faces front, on the signalling thread. */
    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        SignalingThread.post(() -> {
            cameraName = "1".equals(cameraName) ? "0" : "1";
            if (switchHandler != null) {
                switchHandler.onCameraSwitchDone("1".equals(cameraName));
            }
        });
    }
}

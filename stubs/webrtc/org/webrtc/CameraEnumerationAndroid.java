/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Holds CaptureFormat. */
public final class CameraEnumerationAndroid {
    private CameraEnumerationAndroid() {}

    /** A capture size a camera supports. */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}

/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import android.content.Context;
import java.util.List;

/** Two pretend cameras: "0" faces back, "1" faces front; both offer 640x480 and 1280x720. */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    /** The formats of camera "0" or "1"; an empty list for any other name. */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        if (!"0".equals(deviceName) && !"1".equals(deviceName)) {
            return List.of();
        }
        return List.of(
                new CameraEnumerationAndroid.CaptureFormat(640, 480),
                new CameraEnumerationAndroid.CaptureFormat(1280, 720));
    }
}

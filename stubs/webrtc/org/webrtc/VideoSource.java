/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** The source behind a local video track; frames from the capturer would arrive here. */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}

/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** The source behind a local audio track; there is nothing to capture. */
public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}

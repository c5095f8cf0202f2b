/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** An audio track; the playback volume is stored and has no effect. */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}

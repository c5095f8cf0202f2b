/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/** A video track that keeps the set of sinks attached to it; no frames reach them. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public synchronized void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}

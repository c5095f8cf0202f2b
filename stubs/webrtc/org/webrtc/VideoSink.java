/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Something that video frames can be drawn to; no frames are made, so it has no methods. */
public interface VideoSink {}

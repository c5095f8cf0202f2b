/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Passed to PeerConnectionFactory.Builder; nothing is encoded. */
public interface VideoEncoderFactory {}

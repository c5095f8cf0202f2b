/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc.audio;

/** The audio input and output of a PeerConnectionFactory. */
public interface AudioDeviceModule {}

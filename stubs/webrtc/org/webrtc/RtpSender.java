/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Returned by PeerConnection.addTrack; the callers never use it. */
public class RtpSender {
    RtpSender() {}
}

/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Receives the result of PeerConnection.getStats. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}

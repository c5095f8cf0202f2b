/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Appears only in PeerConnection.Observer.onDataChannel, which is never called. */
public class DataChannel {
    private DataChannel() {}
}

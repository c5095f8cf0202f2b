/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** Where a capturer hands its frames; no frames are made, so it has no methods. */
public interface CapturerObserver {}

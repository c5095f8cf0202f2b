/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import java.util.Map;

/** The stats of one PeerConnection, by stats id. */
public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}

package com.pelneza.app.call

import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.dbgLog
import com.pelneza.app.call.WebRtcCallManager.fixVideoDirection
import com.pelneza.app.call.WebRtcCallManager.peerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Turns a created answer into the local description, then hands off to AcceptCallLocalSdpObserver.
 */
class AcceptCallOfferObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null answer ends the chain silently: nothing is set and no accept is sent. A failed
        // create is logged.
        if (sdp != null) {
            // The unmodified description is applied locally; only this fixed text is later sent to
            // the peer.
            val fixed = fixVideoDirection(sdp.description, true)
            if (fixed != sdp.description) dbgLog("setLocal", "SDP direction fixed: recvonly (video)")
            peerConnection?.setLocalDescription(AcceptCallLocalSdpObserver(sdp, fixed), sdp)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { Log.e("WebRtcCallManager", "createAnswer failed: $error") }
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "createAnswer failed: $error") }
}

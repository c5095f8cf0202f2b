/*
 * Create-callback for the caller's video upgrade: it applies the new offer locally and passes its
 * text to RenegotiateOfferSetObserver, which sends it.
 */
package com.pelneza.app.call

import com.pelneza.app.call.WebRtcCallManager.dbgLog
import com.pelneza.app.call.WebRtcCallManager.peerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RenegotiateCreateObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null offer or a failed create ends the upgrade silently; videoUpgraded is already true
        // by then, so CONNECTED never retries it.
        if (sdp != null) {
            val offerSdp = sdp.description
            dbgLog("setLocal", "renegotiate video offer len=${offerSdp.length}")
            peerConnection?.setLocalDescription(RenegotiateOfferSetObserver(offerSdp), sdp)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}

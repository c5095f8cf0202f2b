/*
 * Handles the offer created for turning on video mid-call by applying it locally, then hands it to
 * EnableVideoSetObserver for sending.
 */
package com.pelneza.app.call

import com.pelneza.app.call.WebRtcCallManager.dbgLog
import com.pelneza.app.call.WebRtcCallManager.peerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class EnableVideoCreateObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null offer or a failed create stops the flow here with no log and no signal.
        if (sdp != null) {
            dbgLog("setLocal", "enableVideoInCall offer len=${sdp.description.length}")
            peerConnection?.setLocalDescription(EnableVideoSetObserver(sdp), sdp)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}

/*
 * Finishes answering an incoming call: once the local answer has been applied, it reports it
 * through onLocalSdp and sends a call_accept signal to lastPeerId.
 */
package com.pelneza.app.call

import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.isVideoCall
import com.pelneza.app.call.WebRtcCallManager.lastPeerId
import com.pelneza.app.call.WebRtcCallManager.localAudioOnly
import com.pelneza.app.call.WebRtcCallManager.onLocalSdp
import com.pelneza.app.call.WebRtcCallManager.wsManager
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * AcceptCallOfferObserver builds this with the created answer and with that answer's text after
 * fixVideoDirection, so the two can differ.
 */
class AcceptCallLocalSdpObserver(
    private val sdp: SessionDescription,
    private val fixed: String
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {
        onLocalSdp?.invoke(sdp)
        // The peer receives fixed, not sdp.description; sdp_type is the enum name lowercased, so
        // ANSWER becomes "answer".
        wsManager?.sendCallSignal("call_accept", lastPeerId, mapOf(
            "sdp" to fixed, "sdp_type" to sdp.type.name.lowercase(),
            "audio_only" to localAudioOnly,
            "call_type" to if (isVideoCall) "video" else "audio"
        ))
    }
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "setLocalDescription failed: $error") }
}

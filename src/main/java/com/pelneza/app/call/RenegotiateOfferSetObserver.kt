/*
 * Sends the caller's renegotiation offer once it is applied locally, as a call_data signal to
 * lastPeerId marked renegotiate with call_type video.
 */
package com.pelneza.app.call

import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.lastPeerId
import com.pelneza.app.call.WebRtcCallManager.wsManager
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Takes just the offer text, read from the same description given to setLocalDescription.
 */
class RenegotiateOfferSetObserver(private val offerSdp: String) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        val data = JSONObject().apply {
            put("sdp", offerSdp)
            put("sdp_type", "offer")
            put("call_type", "video")
            put("renegotiate", true)
        }
        wsManager?.sendCallSignal(lastPeerId, "call_data", data)
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "renegotiate setLocal failed: $error") }
}

/*
 * Sends the mid-call video offer after it has been applied locally, as a call_data signal to
 * lastPeerId; a failed set is only logged.
 */
package com.pelneza.app.call

import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.lastPeerId
import com.pelneza.app.call.WebRtcCallManager.wsManager
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class EnableVideoSetObserver(private val local: SessionDescription) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        // sdp_type is fixed to "offer", and renegotiate=true with call_type video marks it as a
        // renegotiation to video.
        val data = JSONObject().apply {
            put("sdp", local.description)
            put("sdp_type", "offer")
            put("call_type", "video")
            put("renegotiate", true)
        }
        wsManager?.sendCallSignal(lastPeerId, "call_data", data)
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {
        Log.e("WebRtcCallManager", "enableVideoInCall setLocal failed: $error")
    }
}

/*
 * Observes createOffer for a retried call start. The offer's video direction is rewritten by
 * fixVideoDirection and applied as the local description. Only after that set succeeds is the
 * offer passed to onLocalSdp and sent as a call_invite to lastPeerId. A null offer is dropped, and
 * failures are logged.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RetryStartAudioObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        desc?.let {
            val fixed = WebRtcCallManager.fixVideoDirection(it.description, false)
            // A new SessionDescription is built only when the rewrite changed the text; otherwise
            // the created description is applied as it is.
            val modified = if (fixed != it.description) SessionDescription(it.type, fixed) else it
            if (fixed != it.description) WebRtcCallManager.dbgLog("setLocal", "retry SDP direction fixed: sendonly, ${it.description.length}->${fixed.length}")
            else WebRtcCallManager.dbgLog("setLocal", "retry SDP unchanged len=${it.description.length}")
            WebRtcCallManager.peerConnection?.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) {}
                override fun onSetSuccess() {
                    // onLocalSdp gets the description as created, while the call_invite carries
                    // the rewritten text, with sdp_type fixed to offer.
                    WebRtcCallManager.onLocalSdp?.invoke(it)
                    org.json.JSONObject().apply {
                        put("sdp", fixed); put("sdp_type", "offer")
                        put("call_type", if (WebRtcCallManager.isVideoCall) "video" else "audio")
                    }.let { WebRtcCallManager.wsManager?.sendCallSignal(WebRtcCallManager.lastPeerId, "call_invite", it) }
                }
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) { Log.e("WebRtcCallManager", "retryStartAudio setLocal failed: $e") }
            }, modified)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { Log.e("WebRtcCallManager", "retryStartAudio createOffer failed: $e") }
}

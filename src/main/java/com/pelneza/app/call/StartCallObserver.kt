/*
 * Observes createOffer for an outgoing call to toUserId. It rewrites the offer's video direction
 * and applies it as the local description. On success it passes that description to onLocalSdp and
 * sends a call_invite with sdp, sdp_type and call_type. A null offer is dropped, and failures are
 * logged.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class StartCallObserver(private val toUserId: Int) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        WebRtcCallManager.dbgLog("createOffer", "onCreateSuccess len=${desc?.description?.length}")
        desc?.let { desc ->
            var sdp = WebRtcCallManager.fixVideoDirection(desc.description, false)
            // The comparison decides only the debug entry. A new SessionDescription is built
            // whether or not the text changed.
            if (sdp != desc.description) WebRtcCallManager.dbgLog("setLocal", "SDP direction fixed: sendonly (video)")
            // The rewritten text is both applied and sent, so the two sides hold the same offer.
            val fixed = SessionDescription(desc.type, sdp)
            WebRtcCallManager.peerConnection?.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) {}
                override fun onSetSuccess() {
                    WebRtcCallManager.dbgLog("setLocal", "onSetSuccess, send call_invite to=$toUserId")
                    WebRtcCallManager.onLocalSdp?.invoke(fixed)
                    // sdp_type is the type's enum name in lower case. call_type reads isVideoCall
                    // when the set succeeds, not when the offer was created.
                    WebRtcCallManager.wsManager?.sendCallSignal("call_invite", toUserId, mapOf(
                        "sdp" to sdp,
                        "sdp_type" to desc.type.name.lowercase(),
                        "call_type" to if (WebRtcCallManager.isVideoCall) "video" else "audio"
                    ))
                }
                override fun onCreateFailure(e: String?) { WebRtcCallManager.dbgLog("createOffer","onCreateFailure: $e") }
                override fun onSetFailure(e: String?) { Log.e("WebRtcCallManager", "setLocalDescription failed: $e"); WebRtcCallManager.dbgLog("setLocal","FAILED: $e") }
            }, fixed)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { Log.e("WebRtcCallManager", "createOffer failed: $e") }
}

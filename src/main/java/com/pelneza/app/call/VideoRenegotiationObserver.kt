/*
 * Observes the offer created when switching to video. The offer is applied unchanged as the local
 * description, then sent to lastPeerId as call_data with call_type video and renegotiate set to
 * true. A failed set is logged, while a null offer or a failed createOffer passes silently.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class VideoRenegotiationObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        desc?.let {
            WebRtcCallManager.dbgLog("setLocal", "switchToVideo offer len=${it.description.length}")
            WebRtcCallManager.peerConnection?.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) {}
                override fun onSetSuccess() {
                    org.json.JSONObject().apply {
                        // The sdp sent is exactly the description just applied, because no
                        // direction rewrite happens on this path.
                        put("sdp", it.description); put("sdp_type", "offer"); put("call_type", "video")
                        put("renegotiate", true)
                    }.let { WebRtcCallManager.wsManager?.sendCallSignal(WebRtcCallManager.lastPeerId, "call_data", it) }
                }
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) { Log.e("WebRtcCallManager", "switchToVideo setLocal failed: $e") }
            }, it)
        }
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {}
}

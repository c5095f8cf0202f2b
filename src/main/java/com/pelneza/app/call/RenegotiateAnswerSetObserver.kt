/*
 * Sends our answer to a renegotiation once it is applied locally: onSetSuccess wraps the answer
 * text in a call_data signal to lastPeerId, then logs its length.
 */
package com.pelneza.app.call

import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.dbgLog
import com.pelneza.app.call.WebRtcCallManager.lastPeerId
import com.pelneza.app.call.WebRtcCallManager.wsManager
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * answer should be the same description passed to setLocalDescription, since its text is what the
 * peer receives.
 */
class RenegotiateAnswerSetObserver(private val answer: SessionDescription) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        val data = JSONObject().apply {
            put("sdp", answer.description)
            put("sdp_type", "answer")
            put("call_type", "video")
            put("renegotiate", true)
        }
        wsManager?.sendCallSignal(lastPeerId, "call_data", data)
        dbgLog("setLocal", "renegotiate answer sent len=${answer.description.length}")
    }
    override fun onCreateFailure(error: String?) {}
    /**
     * If setting fails, nothing is sent; only this log records it.
     */
    override fun onSetFailure(error: String?) {
        Log.e("WebRtcCallManager", "renegotiate answer setLocal failed: $error")
    }
}

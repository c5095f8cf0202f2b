/*
 * Logs the result of applying the peer's answer during renegotiation; a failure is only logged,
 * with no retry and no state change.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteRenegotiateAnswerObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() { Log.d("WebRtcCallManager", "Renegotiation answer set success") }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {
        Log.e("WebRtcCallManager", "renegotiate setRemoteDescription answer failed: $error")
    }
}

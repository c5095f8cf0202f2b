/*
 * Logs the outcome of setting the remote SDP. Both outcomes only log, so a failure leaves the call
 * state unchanged.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteAcceptObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() { Log.d("WebRtcCallManager", "Remote SDP set success") }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "setRemoteDescription failed: $error") }
}

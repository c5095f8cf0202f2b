/*
 * Logs whether setting a remote offer worked; no answer is created here, and a failure only logs,
 * leaving the state untouched.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteOfferObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() { Log.d("WebRtcCallManager", "Remote offer set success") }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "setRemoteDescription offer failed: $error") }
}

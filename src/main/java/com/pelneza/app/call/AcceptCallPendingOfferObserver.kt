/*
 * Logs whether applying the pending offer during acceptCall succeeded; it sends no signal, changes
 * no state, and its create callbacks are empty.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AcceptCallPendingOfferObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() { Log.d("WebRtcCallManager", "acceptCall: pending offer set") }
    override fun onSetFailure(error: String?) { Log.e("WebRtcCallManager", "acceptCall: pending offer set failed: $error") }
}

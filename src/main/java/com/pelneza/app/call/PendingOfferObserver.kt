/*
 * Logs the outcome of setting a pending offer: a set success goes to the debug log, a set failure
 * to the error log, and the create callbacks do nothing.
 */
package com.pelneza.app.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

    class PendingOfferObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {}
        override fun onSetSuccess() { android.util.Log.d("WebRtcCallManager", "pending offer set success") }
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) { android.util.Log.e("WebRtcCallManager", "pending offer set failed: $e") }
    }

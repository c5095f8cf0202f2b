/*
 * Handles createOffer for one peer: a created offer is applied as the local description, and
 * CreateOfferLocalObserver sends it once that succeeds.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateOfferObserver(
    private val pc: PeerConnection,
    private val targetUid: Int
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        Log.i("GCM", "createOffer onCreateSuccess len=${sdp?.description?.length}")
        // A null offer ends the chain here, with only the log above.
        if (sdp == null) return
        pc.setLocalDescription(CreateOfferLocalObserver(targetUid, sdp), sdp)
    }
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {
        Log.e("GCM", "createOffer FAILED: $error")
    }
    override fun onSetFailure(error: String?) {
        Log.e("GCM", "offer setLocal FAILED: $error")
    }
}

/*
 * Final step of sending an offer: once the local description is set, the same offer goes to the
 * onLocalSdp hook and then out as a group_call_offer signal to targetUid.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateOfferLocalObserver(
    private val targetUid: Int,
    private val sdp: SessionDescription
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        Log.i("GCM", "setLocal onSetSuccess -> send offer to $targetUid")
        // Uses the constructor's sdp, since onSetSuccess receives none.
        GroupCallManager.onLocalSdp?.invoke(targetUid, sdp)

        GroupCallManager.wsManager?.sendGroupCallSignal(
            "group_call_offer", GroupCallManager.sessionId, targetUid,
            mapOf("sdp" to sdp.description)
        )
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {
        Log.e("GCM", "setLocal FAILED: $error")
    }
}

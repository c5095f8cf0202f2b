/*
 * Final step of answering: once the answer is the local description, it goes to the onLocalSdp
 * hook, then back to fromUid as a group_call_answer signal.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OnOfferAnswerLocalObserver(
    private val fromUid: Int,
    private val answer: SessionDescription
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        Log.i("GCM", "createAnswer setLocal onSetSuccess -> send answer to $fromUid")
        GroupCallManager.onLocalSdp?.invoke(fromUid, answer)

        GroupCallManager.wsManager?.sendGroupCallSignal(
            "group_call_answer", GroupCallManager.sessionId, fromUid,
            mapOf("sdp" to answer.description)
        )
    }
    override fun onCreateFailure(error: String?) {}
    /**
     * A failed set is silent: no log and no signal.
     */
    override fun onSetFailure(error: String?) {}
}

/*
 * Answering side of one peer's negotiation: once the remote offer is set, it requests an answer,
 * which OnOfferAnswerObserver applies and OnOfferAnswerLocalObserver sends to fromUid; failures
 * are only logged.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OnOfferObserver(
    private val pc: PeerConnection,
    private val fromUid: Int
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        Log.i("GCM", "onOffer setRemote onCreateSuccess")
    }

    override fun onSetSuccess() {
        Log.i("GCM", "onOffer setRemote onSetSuccess -> createAnswer")
        pc.createAnswer(OnOfferAnswerObserver(pc, fromUid), MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Read when the remote description succeeds, so video receipt follows isVideoCall at
            // that moment, while audio is always requested.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (GroupCallManager.isVideoCall) "true" else "false"))
        })
    }

    override fun onCreateFailure(error: String?) {
        Log.e("GCM", "onOffer setRemote onCreateFailure: $error")
    }

    override fun onSetFailure(error: String?) {
        Log.e("GCM", "onOffer setRemote onSetFailure: $error")
    }
}

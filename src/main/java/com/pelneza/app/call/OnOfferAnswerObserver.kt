/*
 * Handles createAnswer for an incoming offer: the created answer is applied as the local
 * description, with OnOfferAnswerLocalObserver sending it on success.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OnOfferAnswerObserver(
    private val pc: PeerConnection,
    private val fromUid: Int
) : SdpObserver {
    override fun onCreateSuccess(answer: SessionDescription?) {
        Log.i("GCM", "createAnswer onCreateSuccess len=${answer?.description?.length}")
        // A null answer stops the exchange, so no answer is sent.
        if (answer == null) return
        pc.setLocalDescription(OnOfferAnswerLocalObserver(fromUid, answer), answer)
    }
    /**
     * Only logs, because the setLocalDescription above reports to its own observer.
     */
    override fun onSetSuccess() {
        Log.i("GCM", "createAnswer onSetSuccess")
    }
    override fun onCreateFailure(error: String?) {
        Log.e("GCM", "createAnswer FAILED: $error")
    }
    override fun onSetFailure(error: String?) {
        Log.e("GCM", "createAnswer setLocal FAILED: $error")
    }
}

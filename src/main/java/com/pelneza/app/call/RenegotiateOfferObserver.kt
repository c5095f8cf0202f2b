/*
 * Observes the setting of a peer's renegotiation offer. Once that set succeeds, it may add local
 * video and then creates an answer, which RenegotiateAnswerSetObserver applies locally. The outer
 * create callbacks do nothing, and failures are only logged.
 */
package com.pelneza.app.call

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RenegotiateOfferObserver(private val pc: PeerConnection) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {
        android.util.Log.d("WebRtcCallManager", "Renegotiation offer set success")
        // Local video is attached only for a video call not marked audio-only locally. A failure
        // here is logged and the answer is still created, so negotiation goes on without local
        // video.
        if (WebRtcCallManager.isVideoCall && !WebRtcCallManager.localAudioOnly) {
            try {
                WebRtcCallManager.addLocalVideoTrack()
                WebRtcCallManager.attachLocalVideoToPc()
            } catch (e: Exception) {
                android.util.Log.e("WebRtcCallManager", "renegotiate: 加本地视频失败 ${e.message}")
            }
        }
        // 在此 offer 被设置后，才 createAnswer
        val answerConstraints = MediaConstraints()
        // The answer constraints ask to receive both audio and video.
        answerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        answerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        // createAnswer runs here because it needs the remote offer already set. A null answer is
        // dropped; otherwise RenegotiateAnswerSetObserver handles applying it locally.
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(answer: SessionDescription?) {
                answer?.let { pc.setLocalDescription(RenegotiateAnswerSetObserver(it), it) }
            }
            override fun onCreateFailure(e: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String?) {
                android.util.Log.e("WebRtcCallManager", "renegotiate createAnswer failed: $e")
            }
        }, answerConstraints)
    }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {
        android.util.Log.e("WebRtcCallManager", "renegotiate setRemoteDescription offer failed: $e")
    }
}

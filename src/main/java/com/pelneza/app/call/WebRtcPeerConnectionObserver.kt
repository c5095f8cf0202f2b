/*
 * Reacts to the peer connection's events for a call. ICE state changes are moved to the main
 * thread. There, CONNECTED marks the call connected, can upgrade a video caller through a
 * renegotiation offer, then fires onConnected and starts the timer, while losing ICE ends a call
 * that was connected. Local ICE candidates go to onLocalIceCandidate and are sent to lastPeerId as
 * call_ice signals. Remote video tracks from onAddStream or onAddTrack are stored in
 * remoteVideoTrack and flagged through remoteVideoReady. The class holds no state of its own; it
 * reads and writes WebRtcCallManager's fields.
 */
package com.pelneza.app.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelneza.app.call.WebRtcCallManager.State
import com.pelneza.app.call.WebRtcCallManager.addLocalVideoTrack
import com.pelneza.app.call.WebRtcCallManager.attachLocalVideoToPc
import com.pelneza.app.call.WebRtcCallManager.cleanup
import com.pelneza.app.call.WebRtcCallManager.errorMessage
import com.pelneza.app.call.WebRtcCallManager.isInitiator
import com.pelneza.app.call.WebRtcCallManager.isVideoCall
import com.pelneza.app.call.WebRtcCallManager.lastPeerId
import com.pelneza.app.call.WebRtcCallManager.localVideoAttachedToPc
import com.pelneza.app.call.WebRtcCallManager.onConnected
import com.pelneza.app.call.WebRtcCallManager.onDisconnected
import com.pelneza.app.call.WebRtcCallManager.onLocalIceCandidate
import com.pelneza.app.call.WebRtcCallManager.peerConnection
import com.pelneza.app.call.WebRtcCallManager.remoteVideoReady
import com.pelneza.app.call.WebRtcCallManager.remoteVideoTrack
import com.pelneza.app.call.WebRtcCallManager.startTimer
import com.pelneza.app.call.WebRtcCallManager.state
import com.pelneza.app.call.WebRtcCallManager.uiState
import com.pelneza.app.call.WebRtcCallManager.videoUpgraded
import com.pelneza.app.call.WebRtcCallManager.wsManager
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

class WebRtcPeerConnectionObserver : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        Log.d("WebRtcCallManager", "ICE state: $newState")
        // ICE state changes are handled on the main thread
        Handler(Looper.getMainLooper()).post {
            handleIceStateChanged(newState)
        }
    }

    /**
     * Both state and uiState.value are set together so internal checks and observers agree; a null
     * or other state falls through to the empty else.
     */
    private fun handleIceStateChanged(newState: PeerConnection.IceConnectionState?) {
        when (newState) {
            PeerConnection.IceConnectionState.CONNECTED -> {
                state = State.CONNECTED
                uiState.value = State.CONNECTED
                // Auto-upgrade to video if caller
                if (isVideoCall && isInitiator && !videoUpgraded) {
                    Log.d("WebRtcCallManager", "CONNECTED: upgrade to video")
                    try {
                        addLocalVideoTrack()
                        attachLocalVideoToPc()
                        // The upgrade counts only if attaching actually put the local video on the
                        // connection; otherwise videoUpgraded stays false and no offer is made.
                        if (localVideoAttachedToPc) {
                            // Set before createOffer, so a later CONNECTED event skips the upgrade
                            // even if the offer fails.
                            videoUpgraded = true
                            // Trigger renegotiation
                            val constraints = MediaConstraints().apply {
                                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                            }
                            peerConnection?.createOffer(RenegotiateCreateObserver(), constraints)
                        }
                    } catch (e: Exception) {
                        Log.e("WebRtcCallManager", "renegotiate video failed: ${e.message}")
                    }
                }
                onConnected?.invoke()
                startTimer()
            }
            PeerConnection.IceConnectionState.DISCONNECTED,
            PeerConnection.IceConnectionState.FAILED,
            PeerConnection.IceConnectionState.CLOSED -> {
                // Only a connected call is torn down. errorMessage is set before onDisconnected
                // runs, so a listener can read it, and ENDED is set after cleanup. States other
                // than CONNECTED, CALLING and RINGING are ignored.
                if (state == State.CONNECTED) {
                    Log.e("WebRtcCallManager", "ICE disconnected during call")
                    errorMessage = "通话连接已断开，请检查网络"
                    onDisconnected?.invoke()
                    cleanup()
                    state = State.ENDED
                    uiState.value = State.ENDED
                } else if (state == State.CALLING || state == State.RINGING) {
                    // 呼叫阶段 ICE 失败属正常，不提前中断
                    Log.d("WebRtcCallManager", "ICE failed in $state (正常，对方未接)，继续等待")
                }
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

    /**
     * Null candidates are skipped; the local callback runs before the signal is sent, and a null
     * sdpMid is sent as an empty string.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {
        candidate?.let {
            Log.d("WebRtcCallManager", "Local ICE: ${it.sdp}")
            onLocalIceCandidate?.invoke(it)
            wsManager?.sendCallSignal(
                "call_ice",
                lastPeerId,
                mapOf(
                    "sdpMid" to (it.sdpMid ?: ""),
                    "sdpMLineIndex" to it.sdpMLineIndex,
                    "candidate" to it.sdp
                )
            )
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

    /**
     * Remote audio is set to full volume whatever the call type; video is picked up only when
     * isVideoCall is true, taking the first track.
     */
    override fun onAddStream(mediaStream: MediaStream?) {
        Log.d("WebRtcCallManager", "Remote stream added")
        mediaStream?.audioTracks?.firstOrNull()?.setVolume(1.0)
        if (isVideoCall && mediaStream != null) {
            val track = mediaStream.videoTracks?.firstOrNull()
            if (track != null) {
                remoteVideoTrack = track
                track.setEnabled(true)
                remoteVideoReady.value = true
                Log.d("WebRtcCallManager", "远端视频轨道就绪 (onAddStream)")
            }
        }
    }

    /**
     * The as? cast skips audio and null receivers. If both this and onAddStream fire, the later
     * call's track replaces remoteVideoTrack.
     */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        if (isVideoCall) {
            val track = receiver?.track() as? VideoTrack
            if (track != null) {
                remoteVideoTrack = track
                track.setEnabled(true)
                remoteVideoReady.value = true
                Log.d("WebRtcCallManager", "远端视频轨道就绪 (onAddTrack)")
            }
        }
    }

    override fun onDataChannel(channel: DataChannel?) {}
    /**
     * Left empty, so the CONNECTED upgrade is the only renegotiation this observer starts.
     */
    override fun onRenegotiationNeeded() {}
    override fun onRemoveStream(mediaStream: MediaStream?) {}
}

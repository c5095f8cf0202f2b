/*
 * Watches one peer's connection, keyed by targetUid, and feeds its events into GroupCallManager:
 * ICE state changes set the member's connectionState and trigger tryReconnectMember, local
 * candidates go out as group_call_ice signals, and remote tracks land in per-uid maps. The delayed
 * DISCONNECTED check reads connectionState to decide if a reconnect is still needed.
 */
package com.pelneza.app.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

class PeerConnectionObserver(
    private val targetUid: Int
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED -> {
                GroupCallManager.reconnectAttempts.remove(targetUid)
                GroupCallManager.members[targetUid]?.connectionState = "connected"
                // Only the first peer to connect moves the call to CONNECTED and mirrors it into
                // uiState.
                if (GroupCallManager.state != GroupCallManager.State.CONNECTED) {
                    GroupCallManager.state = GroupCallManager.State.CONNECTED
                    GroupCallManager.uiState.value = GroupCallManager.state
                }
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                GroupCallManager.members[targetUid]?.connectionState = "reconnecting"
                // 延迟5秒后若仍未连接则触发重连
                Handler(Looper.getMainLooper()).postDelayed({
                    if (GroupCallManager.members[targetUid]?.connectionState != "connected") {
                        GroupCallManager.tryReconnectMember(targetUid)
                    }
                }, 5000L)
            }
            PeerConnection.IceConnectionState.FAILED -> {
                GroupCallManager.members[targetUid]?.connectionState = "reconnecting"
                // No recovery wait here: the reconnect is posted at once.
                Handler(Looper.getMainLooper()).post {
                    GroupCallManager.tryReconnectMember(targetUid)
                }
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(candidate: IceCandidate?) {
        // A null candidate is dropped without signalling.
        if (candidate == null) return
        GroupCallManager.onLocalIceCandidate?.invoke(targetUid, candidate)

        // A null sdpMid is sent as an empty string.
        GroupCallManager.wsManager?.sendGroupCallSignal(
            "group_call_ice", GroupCallManager.sessionId, targetUid,
            mapOf(
                "sdpMid" to (candidate.sdpMid ?: ""),
                "sdpMLineIndex" to candidate.sdpMLineIndex,
                "candidate" to candidate.sdp
            )
        )
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {}

    override fun onAddStream(stream: MediaStream?) {
        // Sets only the first remote audio track to full volume.
        @Suppress("DEPRECATION")
        stream?.audioTracks?.firstOrNull()?.setVolume(1.0)
    }

    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(channel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}

    @Suppress("DEPRECATION")
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream?>?) {
        val track = receiver?.track()
        // Audio is enabled only if the owner has not muted the member and targetUid is not in
        // locallyBlocked; an unknown member counts as unmuted.
        if (track is AudioTrack) {
            GroupCallManager.remoteTracks[targetUid] = track
            val member = GroupCallManager.members.values.find { it.userId == targetUid }
            val shouldBeEnabled = !(member?.mutedByOwner ?: false) &&
                                   !GroupCallManager.locallyBlocked.contains(targetUid)
            track.setEnabled(shouldBeEnabled)
        } else if (track is VideoTrack) {
            // Video is always enabled; the ready flag is created false if absent and then set
            // true, so remoteVideoReady[7] ends true after uid 7's first video track.
            GroupCallManager.remoteVideoTracks[targetUid] = track
            track.setEnabled(true)  // 启用远端视频 track
            GroupCallManager.remoteVideoReady.getOrPut(targetUid) { mutableStateOf(false) }.value = true
            Log.i("GCM", "onAddTrack video from=$targetUid")
        }
    }
}

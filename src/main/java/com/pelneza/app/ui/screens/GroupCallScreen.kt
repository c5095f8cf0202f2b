/*
 * Draws the group call screen from GroupCallManager. The call state picks the status line and
 * which buttons show, and a one-second tick re-reads members, flags and duration, which the
 * manager holds as plain values. The screen stays awake while shown, and a video call shares one
 * EglBase across all member tiles. IDLE leaves at once and ENDED leaves after three seconds, both
 * through onCallEnded.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.model.ChatMember
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.util.ScreenAwake
import com.pelneza.app.util.findActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

@Composable
fun GroupCallScreen(onCallEnded: () -> Unit) {
    val state by GroupCallManager.uiState
    val activity = findActivity(LocalContext.current)
    val scope = rememberCoroutineScope()
    // members, durations and the mute/speaker/camera flags are plain values: re-read every second and after each tap
    var tick by remember { mutableStateOf(0) }
    // Runs while the screen is composed. Each increment recomposes the screen, which changes the
    // members key and re-reads the CONNECTED timer.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    // Keeps the screen on from the first composition. The ScreenAwakeDisposable result is what
    // runs when the screen leaves composition.
    DisposableEffect(Unit) { ScreenAwake.keepAwake(activity); ScreenAwakeDisposable(activity) }
    val showInvitePick = remember { mutableStateOf(false) }
    val inviteSelected = remember { mutableStateOf(emptySet<Int>()) }
    val inviteCandidates = remember { mutableStateOf(emptyList<ChatMember>()) }

    // Draws nothing in IDLE and calls onCallEnded once while the state stays IDLE.
    if (state == GroupCallManager.State.IDLE) {
        LaunchedEffect(Unit) { onCallEnded() }
        return
    }
    if (state == GroupCallManager.State.ENDED) {
        // The ended status stays up for three seconds. If the state leaves ENDED sooner, the
        // effect is cancelled and onCallEnded is not called from here.
        LaunchedEffect(Unit) { delay(3000); onCallEnded() }
    }
    val isVideo = GroupCallManager.isVideoCall
    // copies: the manager changes a MemberInfo in place, and a tile given the same object is not redrawn
    val members = remember(tick, state) { GroupCallManager.members.values.sortedBy { it.userId }.map { it.copy() } }
    // A voice call gets no EglBase, so every tile shows an avatar. A video call builds on the
    // manager's renderer context when there is one; a new context value makes a new base, and the
    // effect keyed on it passes the old one to EglBaseDisposer.
    val eglBase = if (isVideo) {
        val eglContext = GroupCallManager.rendererEglContext
        remember(eglContext) { if (eglContext != null) EglBase.create(eglContext) else EglBase.create() }
            .also { DisposableEffect(it) { EglBaseDisposer(it) } }
    } else null
    val dur = if (state == GroupCallManager.State.ENDED) GroupCallManager.lastDurationSec else GroupCallManager.callDurationSec
    // Any state other than the three named ones, ENDED included, shows the manager's error message
    // when set and otherwise the ended text.
    val statusText = when (state) {
        GroupCallManager.State.RINGING -> "${GroupCallManager.ownerName} 邀请你加入群${if (isVideo) "视频" else "语音"}通话"
        GroupCallManager.State.CALLING -> "等待成员加入…"
        // Minutes and seconds are padded to two digits, so 125 seconds shows 02:05. Minutes are
        // not capped, so 3700 shows 61:40.
        GroupCallManager.State.CONNECTED -> "%02d:%02d".format(dur / 60, dur % 60)
        else -> GroupCallManager.errorMessage ?: "通话已结束"
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF3A3A3A), Color(0xFF262626), Color(0xFF1A1A1A)))),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        Text(GroupCallManager.groupName, fontSize = 20.sp, color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(statusText, fontSize = 15.sp, color = Color.White.copy(0.8f))
        Spacer(Modifier.height(24.dp))
        // 成员格子：每行三人
        Column(Modifier.weight(1f)) {
            // Rows hold three tiles each, so seven members give rows of 3, 3 and 1. A tile's
            // change callback bumps tick, so an owner's mute action shows without waiting for the
            // next second.
            members.chunked(3).forEach { row ->
                Row { row.forEach { m -> GroupMemberTile(m, eglBase) { tick++ } } }
            }
        }
        // While ringing, only the answer buttons show. A video invite adds a voice-only answer,
        // and the main answer icon follows the call type.
        if (state == GroupCallManager.State.RINGING) {
            Row(Modifier.fillMaxWidth().padding(bottom = 80.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton("拒绝", wxRed) { GroupCallManager.rejectInvite() }
                if (isVideo) CallButton("语音接听", Color(0xFF0288D1), Icons.Filled.Mic, AcceptInviteAsVoice)
                CallButton("接听", wxGreen, if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call, AcceptInviteDefault)
            }
        } else if (state != GroupCallManager.State.ENDED) {
            // The call controls show in every remaining state except ENDED.
            Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each toggle bumps tick after calling the manager. isMuted and the other flags
                // are plain values, so without it the label would lag until the next tick.
                CallSmallButton(if (GroupCallManager.isMuted) "已静音" else "静音", Color.White.copy(0.15f),
                    if (GroupCallManager.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic) { GroupCallManager.toggleMute(); tick++ }
                CallSmallButton(if (GroupCallManager.isSpeakerOn) "扬声器" else "听筒", Color.White.copy(0.15f),
                    if (GroupCallManager.isSpeakerOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff) { GroupCallManager.toggleSpeaker(); tick++ }
                if (isVideo) {
                    CallSmallButton(if (GroupCallManager.isCameraOn) "关摄像头" else "开摄像头", Color.White.copy(0.15f),
                        if (GroupCallManager.isCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff) { GroupCallManager.toggleCamera(); tick++ }
                    if (GroupCallManager.isCameraOn && GroupCallManager.hasMultipleCameras) {
                        CallSmallButton("切换", Color.White.copy(0.15f), Icons.Filled.Cameraswitch, SwitchCameraAction)
                    }
                }
                // Loads in the screen's coroutine scope, which is cancelled if the screen leaves
                // composition before the load ends.
                CallSmallButton("邀请", Color.White.copy(0.15f), Icons.Filled.PersonAdd) {
                    scope.launch { loadInviteCandidates(inviteCandidates, inviteSelected, showInvitePick) }
                }
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 64.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton("离开", wxRed) { GroupCallManager.leaveCall() }
                // 房主可结束全员通话
                if (GroupCallManager.isOwner) CallButton("结束", wxRed) { GroupCallManager.endCall() }
            }
        }
    }

    if (showInvitePick.value) {
        AlertDialog(
            onDismissRequest = HideInvitePickAction(showInvitePick),
            title = { Text("邀请成员") },
            text = {
                if (inviteCandidates.value.isEmpty()) Text("没有可邀请的成员")
                LazyColumn {
                    items(inviteCandidates.value) { m ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = ToggleInviteMember(m, inviteSelected)).padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // A null onCheckedChange makes the box display-only. The row's
                            // clickable does the toggling, so the whole row is the tap target.
                            Checkbox(checked = m.id in inviteSelected.value, onCheckedChange = null)
                            Spacer(Modifier.width(8.dp))
                            Text(m.nickname.ifEmpty { m.username })
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = InviteConfirmAction(showInvitePick, inviteSelected)) { InviteCountLabel(inviteSelected) } },
            dismissButton = { TextButton(onClick = HideInvitePickAction(showInvitePick)) { Text("取消") } }
        )
    }
}

/** 成员格子：有视频画面时渲染视频，否则头像；房主可对其他成员禁言 */
@Composable
private fun GroupMemberTile(m: GroupCallManager.MemberInfo, eglBase: EglBase?, onChanged: () -> Unit) {
    // The user's own tile is found by matching userId against the logged-in chat user id.
    val isMe = m.userId == AuthManager.chatUserId
    // With no EglBase there is no video. The own tile needs local video ready and the camera on.
    // Any other member needs a ready flag of true, and a missing entry counts as not ready.
    val track = when {
        eglBase == null -> null
        isMe -> GroupCallManager.localVideoTrack.takeIf { GroupCallManager.localVideoReady.value && GroupCallManager.isCameraOn }
        else -> GroupCallManager.getRemoteVideoTrack(m.userId).takeIf { GroupCallManager.remoteVideoReady[m.userId]?.value == true }
    }
    // The 104dp video fills the 120dp tile less 8dp of padding on each side.
    Column(Modifier.width(120.dp).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // key(track) drops the renderer and builds a new one when the track changes, because the
        // factory runs only once per view.
        if (track != null && eglBase != null) key(track) {
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        init(eglBase.eglBaseContext, null)
                        if (isMe) GroupFrontCameraMirror(this)
                        track.addSink(this)
                        // The detach listener gets the same track the renderer was added to as a
                        // sink, and which listener is used depends on whether the tile is the
                        // user's own.
                        addOnAttachStateChangeListener(if (isMe) LocalTrackDetachListener(track) else MemberTrackDetachListener(track))
                    }
                },
                modifier = Modifier.size(104.dp).clip(RoundedCornerShape(8.dp))
            )
        } else AvatarImage(m.avatar, m.name, 64.dp)
        Spacer(Modifier.height(6.dp))
        Text(m.name, fontSize = 13.sp, color = Color.White, maxLines = 1)
        // Only one note shows, in this priority, so a member who is both busy and muted shows 忙线.
        val note = when {
            m.busy -> "忙线"
            m.status == "invited" -> "等待接听"
            m.mutedByOwner -> "已被禁言"
            else -> null
        }
        if (note != null) Text(note, fontSize = 11.sp, color = Color.White.copy(0.6f))
        if (GroupCallManager.isOwner && !isMe && m.status == "active") {
            Text(if (m.mutedByOwner) "解除禁言" else "禁言", fontSize = 12.sp, color = wxGreen,
                modifier = Modifier.clickable {
                    if (m.mutedByOwner) GroupCallManager.ownerUnmuteMember(m.userId) else GroupCallManager.ownerMuteMember(m.userId)
                    // MemberInfo fields are plain values, so the tile asks the screen to bump tick
                    // and redraw.
                    onChanged()
                }.padding(4.dp))
        }
    }
}

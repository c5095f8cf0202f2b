/*
 * Renders the in-call screen for WebRtcCallManager's shared state, which it reads directly and
 * whose uiState it writes once, when an ended call is cleared. CallScreen derives everything from
 * the manager's uiState and flags: wake-lock and brightness effects, a polled duration, a
 * per-state waiting timer, and which layout to draw. Video calls in calling, connected or
 * caller-side ringing states draw VideoCallContent beneath the controls. Other cases draw an
 * avatar and status text. CallButton and CallSmallButton build the round action buttons for each
 * state's row. VideoCallContent hosts WebRTC SurfaceViewRenderers that share one remembered
 * EglBase.
 */
package com.pelneza.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.util.ScreenAwake
import com.pelneza.app.util.findActivity
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Has no state of its own beyond UI mirrors; onCallEnded is invoked at most once per entry into
 * IDLE or ENDED, from a LaunchedEffect, never during composition.
 */
@Composable
fun CallScreen(
    onCallEnded: () -> Unit
) {
    // Delegated read of the manager's uiState, so each state change recomposes the screen and
    // restarts every effect keyed on state.
    val state by WebRtcCallManager.uiState

    // Bumped on every touch to restart the dimming timer
    var touchTick by remember { mutableStateOf(0) }

    // ── Screen Wake Lock ────────────────────────────────────────────
    val context = LocalContext.current
    // Remembered without a key, so the activity is looked up once for the screen's lifetime even
    // if the context object changes.
    val activity = remember { findActivity(context) }

    // 1) Keep the screen on while a call is active.
    DisposableEffect(state) {
        // CALLING, RINGING and CONNECTED all fall in the first branch; the effect re-runs on every
        // state change, so moving into ENDED switches to restore immediately.
        if (state != WebRtcCallManager.State.IDLE && state != WebRtcCallManager.State.ENDED) {
            ScreenAwake.keepAwake(activity)
        } else {
            ScreenAwake.restore(activity)
        }
        // Must be the block's last expression because DisposableEffect requires a
        // DisposableEffectResult; it is what runs when the state key changes or the screen leaves
        // composition.
        ScreenAwakeDisposable(activity)
    }

    // 2) Dim only connected voice calls: half brightness after 10 s, minimum 5 s later.
    //    Any other state or an active video call keeps full brightness.
    LaunchedEffect(state, WebRtcCallManager.isVideoCall, WebRtcCallManager.localAudioOnly, touchTick) {
        // Video counts only when the local side is not audio-only, the same test used for isVideo
        // below.
        if (state != WebRtcCallManager.State.CONNECTED ||
            (WebRtcCallManager.isVideoCall && !WebRtcCallManager.localAudioOnly)
        ) {
            ScreenAwake.restoreBrightness(activity)
            return@LaunchedEffect
        }

        // Because touchTick is a key, any touch cancels this coroutine mid-delay and restarts it
        // here; for example a touch at 12 s, while at half brightness, returns to full and dimming
        // begins again 10 s later.
        ScreenAwake.restoreBrightness(activity)   // confirm full first
        delay(10_000)
        ScreenAwake.setBrightness(activity, ScreenAwake.halfBrightness(activity))
        delay(5_000)
        ScreenAwake.setBrightness(activity, 0.02f)
        // After min brightness, no further action — touch resets to full.
    }

    // ── Call duration ────────────────────────────────────────────────
    var duration by remember { mutableStateOf(WebRtcCallManager.callDurationSec) }
    // callDurationSec is copied into Compose state once a second so the timer text recomposes; the
    // loop ends only when the screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            duration = WebRtcCallManager.callDurationSec
            delay(1000)
        }
    }

    // ── Error message ─────────────────────────────────────────────
    val errorMessage = WebRtcCallManager.errorMessage

    // ── Pre-connection timer (restarts on every state change) ─────
    var preSec by remember { mutableStateOf(0) }
    // Keyed on state, so each transition resets the counter; for example CALLING for 20 s then
    // RINGING starts again from 0, and the hint below appears 25 s into RINGING.
    LaunchedEffect(state) {
        preSec = 0
        delay(1000)
        while (true) {
            preSec++
            delay(1000)
        }
    }

    // ── Speaker / Mute state ──────────────────────────────────────
    var speakerOn by remember { mutableStateOf(WebRtcCallManager.speakerOn) }
    // Local mirrors of the manager's flags, refreshed after each toggle call rather than flipped
    // locally, so labels follow whatever the manager reports.
    var muteOn by remember { mutableStateOf(WebRtcCallManager.muteOn) }

    val isDark = isInDarkTheme()

    // ── Pulse animation ───────────────────────────────────────────
    val infiniteTransition = rememberInfiniteTransition()
    // Two loops with different periods (2000 ms and 1800 ms) drift out of phase, so the two rings
    // pulse independently; the second never drops below 0.5.
    val ringAlpha1 by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2000), repeatMode = RepeatMode.Reverse)
    )
    val ringAlpha2 by infiniteTransition.animateFloat(
        initialValue = 0.5f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1800), repeatMode = RepeatMode.Reverse)
    )

    // ── Navigation ────────────────────────────────────────────────
    if (state == WebRtcCallManager.State.IDLE) {
        // Everything remembered above is created before this return, so the call order of remember
        // and effects stays stable between IDLE and other states.
        LaunchedEffect(Unit) { onCallEnded() }
        return
    }
    if (state == WebRtcCallManager.State.ENDED) {
        // The 3 s pause leaves the ended status visible; IDLE is written back only if the state is
        // still ENDED, so a state that moved on during the wait is not overwritten.
        LaunchedEffect(Unit) {
            delay(3000)
            onCallEnded()
            if (WebRtcCallManager.uiState.value == WebRtcCallManager.State.ENDED) {
                WebRtcCallManager.uiState.value = WebRtcCallManager.State.IDLE
            }
        }
    }

    // The dark theme gets the darker of the two three-stop gradients; both are used only when no
    // video is shown.
    val bgGradient = if (isDark) listOf(
        Color(0xFF3A3A3A), Color(0xFF262626), Color(0xFF1A1A1A)
    ) else listOf(
        Color(0xFF4A4A4A), Color(0xFF333333), Color(0xFF222222)
    )

    val isInitiator = WebRtcCallManager.isInitiator
    val peerName = WebRtcCallManager.peerName
    val isVideo = WebRtcCallManager.isVideoCall && !WebRtcCallManager.localAudioOnly
    // A callee still ringing is excluded, so an incoming video call shows the avatar layout with
    // the answer buttons rather than video.
    val showVideo = isVideo &&
        (state == WebRtcCallManager.State.CONNECTED || state == WebRtcCallManager.State.CALLING || (state == WebRtcCallManager.State.RINGING && isInitiator))

    // ── Touch handler resets brightness timer ─────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Every pointer event, down, move or up, bumps touchTick without consuming it, so
                // child buttons still receive their clicks.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent()
                        touchTick++
                    }
                }
            }
            .background(if (showVideo) Brush.verticalGradient(listOf(Color(0xFF111111), Color(0xFF000000)))
            else Brush.verticalGradient(bgGradient))
    ) {
        if (showVideo) {
            // Drawn first inside the Box so the Column of controls below paints over the video.
            VideoCallContent(peerName, duration, isInitiator, state)
        }

        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (!showVideo) {
                // The 0.6 and two 0.4 weights split the leftover height around the avatar and ring
                // area; the video layout replaces them with one weight-1 spacer pushing the
                // buttons down.
                Spacer(Modifier.weight(0.6f))

                Box(modifier = Modifier.size(100.dp).clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0xFF5C6BC0), Color(0xFF283593)))),
                    contentAlignment = Alignment.Center)
                { Text(peerName.take(1), fontSize = 40.sp, color = Color.White, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(20.dp))
                Text(peerName, fontSize = 22.sp, color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                val statusText = when (state) {
                    WebRtcCallManager.State.CALLING -> "正在呼叫…"
                    WebRtcCallManager.State.RINGING -> if (isInitiator) "等待对方接听…" else if (WebRtcCallManager.isVideoCall) "邀请你视频通话" else "邀请你语音通话"
                    // Minutes and seconds are zero-padded; for example duration 125 gives 125/60 =
                    // 2 and 125%60 = 5, shown as 02:05.
                    WebRtcCallManager.State.CONNECTED -> "${"%02d:%02d".format(duration / 60, duration % 60)}"
                    // A call that ran for any time shows its length; otherwise the error message,
                    // and only without one the generic ended text.
                    WebRtcCallManager.State.ENDED -> if (duration > 0) "通话 ${"%02d:%02d".format(duration / 60, duration % 60)}" else errorMessage ?: "通话已结束"
                    else -> ""
                }
                // Matches the ENDED fallback above: the error is emphasised only when it is what the
                // ENDED status shows.
                val showBigError = state == WebRtcCallManager.State.ENDED && duration == 0 && errorMessage != null
                Text(statusText, fontSize = if (showBigError) 18.sp else 16.sp, color = if (showBigError) Color.White else Color.White.copy(0.8f), fontWeight = if (showBigError) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)

                // The waiting hint needs both 25 s in the current state and an outgoing call still
                // unanswered.
                if (preSec >= 25 && (state == WebRtcCallManager.State.CALLING || (state == WebRtcCallManager.State.RINGING && isInitiator))) {
                    Spacer(Modifier.height(8.dp))
                    Text("对方可能不在手机旁，请稍候…", fontSize = 13.sp, color = Color.White.copy(0.55f))
                }

                // In ENDED the error is already part of statusText, so it is excluded here to
                // avoid showing it twice.
                if (errorMessage != null && state != WebRtcCallManager.State.ENDED) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMessage, fontSize = 13.sp, color = Color(0xFFFF6B6B))
                }

                Spacer(Modifier.weight(0.4f))

                if (state == WebRtcCallManager.State.CONNECTED) {
                    Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        for (i in 0..1) {
                            val a = if (i == 0) ringAlpha1 else ringAlpha2
                            // Each ring grows as it fades: at a = 0.5 it is 60 + 20 = 80 dp wide
                            // with alpha (1 - 0.5) × 0.06 = 0.03, and at a = 1 it reaches 100 dp
                            // and is fully transparent.
                            Box(modifier = Modifier.size((60 + a * 40).dp).clip(CircleShape).background(Color.White.copy(alpha = (1 - a) * 0.06f)))
                        }
                    }
                }

                Spacer(Modifier.weight(0.4f))
            } else {
                Spacer(Modifier.weight(1f))
            }

            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 80.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically) {
                // Same test as isVideo above, so the switch button offers audio only while local
                // video is actually on.
                val isLocalVideoVisible = WebRtcCallManager.isVideoCall && !WebRtcCallManager.localAudioOnly
                when (state) {
                    WebRtcCallManager.State.CONNECTED -> {
                        if (!isLocalVideoVisible) {
                            CallSmallButton("转视频", Color(0xFF0288D1), Icons.Filled.Videocam) { SwitchToVideo() }
                        } else {
                            CallSmallButton("转语音", Color(0xFF0288D1), Icons.Filled.Mic) { SwitchToAudio() }
                        }
                        // The camera switch appears only with local video on and more than one
                        // camera reported by the manager.
                        if (isLocalVideoVisible && WebRtcCallManager.hasMultipleCameras) {
                            CallSmallButton("切换", Color.White.copy(0.15f), Icons.Filled.Cameraswitch) { SwitchCamera() }
                        }
                        CallSmallButton(if (speakerOn) "扬声器" else "听筒",
                            Color.White.copy(0.15f),
                            if (speakerOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff) {
                            // The label and icon are read back from the manager after toggling.
                            WebRtcCallManager.toggleSpeaker(); speakerOn = WebRtcCallManager.speakerOn
                        }
                        CallButton("挂断", wxRed) { EndCall() }
                        CallSmallButton(if (muteOn) "已静音" else "静音",
                            Color.White.copy(0.15f),
                            if (muteOn) Icons.Filled.MicOff else Icons.Filled.Mic) {
                            WebRtcCallManager.toggleMute(); muteOn = WebRtcCallManager.muteOn
                        }
                    }
                    // Weighted spacers on both sides centre the single hang-up button in the row.
                    WebRtcCallManager.State.CALLING -> { Spacer(Modifier.weight(1f)); CallButton("挂断", wxRed) { EndCall() }; Spacer(Modifier.weight(1f)) }
                    WebRtcCallManager.State.RINGING -> {
                        if (!isInitiator) {
                            CallButton("挂断", wxRed) { RejectCall() }
                            // An incoming video call gets an extra answer-with-audio button;
                            // incoming voice calls show only reject and accept.
                            if (WebRtcCallManager.isVideoCall) { CallButton("语音接听", Color(0xFF0288D1), Icons.Filled.Mic) { AcceptCallAudio() } }
                            CallButton("接听", wxGreen, if (WebRtcCallManager.isVideoCall) Icons.Filled.Videocam else Icons.Filled.Call) { AcceptCallDefault() }
                        } else { CallButton("取消", wxRed) { CancelCall() } }
                    }
                    else -> {}
                }
            }
        }
    }

    // ── Switch Request Dialog ──────────────────────────────────────
    val req = WebRtcCallManager.switchRequest.value
    // Any request value other than "video" is treated as a request to switch to audio.
    if (req != null) {
        val label = if (req == "video") "切换到视频通话" else "切换到语音通话"
        // Tapping outside and the decline button both use DeclineSwitchRequest; only the confirm
        // button answers true.
        AlertDialog(
            onDismissRequest = DeclineSwitchRequest,
            title = { Text(label, color = Color.White) },
            text = { Text(if (req == "video") "对方请求将当前通话切换为视频通话，是否接受？" else "对方请求将当前通话切换为语音通话，是否接受？", color = Color.White.copy(0.85f)) },
            confirmButton = { TextButton(onClick = { WebRtcCallManager.respondSwitch(true) }) { Text("接受") } },
            dismissButton = { TextButton(onClick = DeclineSwitchRequest) { Text("拒绝") } },
            containerColor = Color(0xFF2B2B2B)
        )
    }
}

/**
 * The default icon is the call icon only when the label exactly equals the accept label, otherwise
 * the hang-up icon; the incoming-call accept button passes its icon explicitly.
 */
@Composable
internal fun CallButton(label: String, color: Color, icon: ImageVector = if (label == "接听") Icons.Filled.Call else Icons.Filled.CallEnd, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The circle is clipped before the click modifier, so only the 64 dp round area reacts to
        // taps.
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Icon(icon, contentDescription = label, modifier = Modifier.size(30.dp), tint = Color.White) }
        Spacer(Modifier.height(8.dp))
        Text(label, fontSize = 12.sp, color = Color.White.copy(0.7f))
    }
}

@Composable
internal fun CallSmallButton(label: String, color: Color, icon: ImageVector, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // A 50 dp version of CallButton with a smaller icon and caption and no default icon.
        Box(modifier = Modifier.size(50.dp).clip(CircleShape).background(color).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(24.dp), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 10.sp, color = Color.White.copy(0.6f))
    }
}

@Composable
private fun VideoCallContent(peerName: String, duration: Int, isInitiator: Boolean, state: WebRtcCallManager.State) {
    val remoteReady by WebRtcCallManager.remoteVideoReady
    val localVideoReady by WebRtcCallManager.localVideoReady
    val eglContext = WebRtcCallManager.rendererEglContext
    // When the manager exposes a renderer EGL context, the new EglBase is created sharing it; a
    // new EglBase is made whenever that context object changes.
    val eglBase = remember(eglContext) { if (eglContext != null) EglBase.create(eglContext) else EglBase.create() }
    // Keyed on eglBase, so the previous instance's disposal runs when a new one replaces it or the
    // screen leaves.
    DisposableEffect(eglBase) { EglBaseDisposable(eglBase) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Remote video (full screen)
        // Only render SurfaceViewRenderer when remote track exists; show placeholder text otherwise.
        val remoteTrackLocal = WebRtcCallManager.remoteVideoTrack
        // The renderer is created only once the manager reports remote video ready and a track
        // exists; until then a placeholder is shown.
        if (remoteReady && remoteTrackLocal != null) {
            // The factory runs once per view creation, so the sink is attached to the track
            // present at that moment; later track changes are not re-attached here.
            AndroidView(
                factory = { ctx ->
                    val viewRenderer = SurfaceViewRenderer(ctx)
                    // Remote video: do NOT mirror.
                    viewRenderer.setMirror(false)
                    viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    viewRenderer.setZOrderMediaOverlay(false)
                    viewRenderer.init(eglBase.eglBaseContext, RemoteRendererEvents)
                    WebRtcCallManager.remoteVideoTrack?.addSink(viewRenderer)
                    viewRenderer.addOnAttachStateChangeListener(RemoteViewAttachListener)
                    viewRenderer
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Once connected the placeholder is a small waiting message; before that it is the
            // peer's initial at 60 sp.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (state == WebRtcCallManager.State.CONNECTED) "等待对方开启视频…" else peerName.take(1),
                    fontSize = if (state == WebRtcCallManager.State.CONNECTED) 16.sp else 60.sp,
                    color = Color.White.copy(0.5f),
                    fontWeight = FontWeight.Bold)
            }
        }

        // Overlay: name + duration at top (pushed below status bar)
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(peerName, fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.Bold)
            // Uses the same mm:ss formatting as the status text in CallScreen.
            if (state == WebRtcCallManager.State.CONNECTED) Text("${"%02d:%02d".format(duration / 60, duration % 60)}", fontSize = 14.sp, color = Color.White.copy(0.8f))
            else Text(if (isInitiator) "正在呼叫…" else "邀请你视频通话", fontSize = 14.sp, color = Color.White.copy(0.8f))
        }

        // Audio-only badge
        if (WebRtcCallManager.localAudioOnly) {
            // Sits at the same top-end position as the local preview below.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 12.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(0.4f))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Mic, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text("仅语音", fontSize = 12.sp, color = Color.White)
                }
            }
        }

        // Local video (small, top-right) — show when localVideoReady is true.
        if (localVideoReady && WebRtcCallManager.localVideoTrackForPreview != null) {
            // Added after the remote view and the overlay so it lays out on top in the TopEnd
            // corner, sized 104 by 150 dp.
            AndroidView(
                factory = { ctx ->
                    val viewRenderer = SurfaceViewRenderer(ctx)
                    FrontCameraMirror(viewRenderer)
                    viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    // Draw the preview surface above the remote video surface
                    viewRenderer.setZOrderMediaOverlay(true)
                    viewRenderer.init(eglBase.eglBaseContext, LocalRendererEvents)
                    WebRtcCallManager.localVideoTrackForPreview?.addSink(viewRenderer)
                    viewRenderer.addOnAttachStateChangeListener(LocalViewAttachListener)
                    viewRenderer
                },
                update = { viewRenderer ->
                    if (localVideoReady && WebRtcCallManager.localVideoTrackForPreview != null) {
                        // update runs on each recomposition of this AndroidView; it detaches the
                        // renderer from the current preview track and adds it again.
                        WebRtcCallManager.localVideoTrackForPreview?.removeSink(viewRenderer)
                        WebRtcCallManager.localVideoTrackForPreview?.addSink(viewRenderer)
                    }
                },
                modifier = Modifier.align(Alignment.TopEnd)
                    .padding(top = 44.dp, end = 12.dp)
                    .size(width = 104.dp, height = 150.dp)
                    )
        }
    }
}

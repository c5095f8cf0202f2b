package com.pelneza.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.service.ChatForegroundService
import com.pelneza.app.ui.theme.AuthManager

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * ═══════════════════════════════════════════════════════════════
 * WebRTC 一对一音视频通话管理器
 * ═══════════════════════════════════════════════════════════════
 *
 * 职责
 *   • 持有 PeerConnectionFactory、PeerConnection、本地音视频轨
 *   • 管理通话状态机：IDLE → CALLING/RINGING → CONNECTED → ENDED
 *   • 处理 SDP 交换（offer/answer）和 ICE 候选
 *   • AudioManager 管理：通话模式、音频焦点、免提、静音
 *   • 向 Composable 暴露 Compose 状态
 *
 * 信令流程（通过 WS 透传）
 *   发起方: startCall() → onLocalSdp → 发送 offer
 *   接收方: onRemoteOffer(sdp) → acceptCall() → createAnswer → onLocalSdp → 发送 answer
 *   发起方: onRemoteAccept(sdp) → setRemoteDescription
 *   双方:   onLocalIceCandidate → 发送 ICE
 *           onRemoteIceCandidate → addIceCandidate
 *   任一方: endCall() → call_end / call_cancel / call_reject
 */
object WebRtcCallManager {

    private const val TAG = "WebRtcCallManager"

    // ═══ WebRTC 工厂和轨道（进程级单例）═══
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * At most one connection is held; createPeerConnection disposes the previous one and cleanup
     * disposes it after the tracks. While it is null, onRemoteOffer and onRemoteIceCandidate
     * buffer their input instead of applying it.
     */
    internal var peerConnection: PeerConnection? = null
    /**
     * Rebuilt for every new PeerConnection with track id "audio0" and left enabled; muting is done
     * through the audio device module and AudioManager, not by disabling this track.
     */
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    // ═══ 视频通话 ═══
    private var localVideoSource: VideoSource? = null
    /**
     * Built at most once per call by addLocalVideoTrack, whose early return on a non-null track
     * stops the camera from being opened twice; switching to audio only pauses capture, so the
     * track survives until cleanup disposes it.
     */
    private var localVideoTrack: VideoTrack? = null          // 本地摄像头轨
    /** 远端视频轨（Composable 用 addSink 渲染） */
    var remoteVideoTrack: VideoTrack? = null
        /**
         * Written from the PeerConnection observer's onTrack callback and cleared in cleanup; the
         * UI renders it only while remoteVideoReady is true.
         */
        internal set
    /**
     * Stopped when the call drops to audio and restarted by applyLocalSwitch with the saved
     * capture size at 30 fps, so the same capturer serves every video phase of a call.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    /**
     * Owns the capture thread that feeds camera frames into the video source; disposed in cleanup
     * after the capturer and the PeerConnection.
     */
    private var videoSurfaceHelper: SurfaceTextureHelper? = null
    /**
     * Outlives cleanup: the encoder and decoder factories and the UI renderers share this context,
     * and only destroy releases it.
     */
    private var factoryEglBase: EglBase? = null              // factory 创建时生成的 EGL context（渲染也复用）
    /**
     * Both stay 0 until addLocalVideoTrack has chosen a format; for example, after a 1280x720
     * capture, a later switch back to video resumes at 1280x720 and 30 fps.
     */
    private var lastCaptureWidth: Int = 0                    // 最近一次采集分辨率（恢复采集用）
    private var lastCaptureHeight: Int = 0
    /**
     * Recomputed on each addLocalVideoTrack as "the enumerator lists more than one device";
     * switchCamera refuses to act while it is false.
     */
    @Volatile var hasMultipleCameras: Boolean = false        // 是否多摄（决定 UI 是否显示相机切换按钮）
        private set
    /**
     * Backed by frontCameraState, so writes from addLocalVideoTrack or from the camera-switch
     * callback make Compose recompose the mirror or flip controls.
     */
    var isFrontCamera: Boolean                                // 当前摄像头方向
        get() = frontCameraState.value
        internal set(v) { frontCameraState.value = v }
    val frontCameraState = mutableStateOf(true)              // Compose 状态追踪 isFrontCamera 变化

    // ═══ 依赖注入 ═══
    var context: Context? = null
    /**
     * Both must be set by the host before any call starts: without context, permission checks
     * report false and initFactory returns without a factory, and without wsManager every signal
     * send is skipped by the null-safe calls.
     */
    var wsManager: ChatWsManager? = null

    // ═══ 音频设置 ═══
    private var audioManager: AudioManager? = null
    /**
     * Created in initFactory with the voice-communication source; toggleMute mutes the microphone
     * here, and cleanup forces it back to unmuted.
     */
    private var audioDeviceModule: JavaAudioDeviceModule? = null

    // ═══ 当前通话 ═══
    /** 对端 userId */
    @Volatile internal var lastPeerId: Int = 0
    /** 对端姓名（显示用） */
    var peerName: String = ""
    /** 是否为发起方（主动拨出） */
    var isInitiator: Boolean = false
    /** 通话时长（秒） */
    var callDurationSec: Int = 0
    /**
     * Increments callDurationSec once per second on its own timer thread; startTimer replaces it
     * and cleanup cancels it.
     */
    private var callTimer: java.util.Timer? = null
    /** 静音状态 */
    var muteOn: Boolean = false
    /** 免提状态 */
    var speakerOn: Boolean = false
    /** 通话结束/失败原因（UI 展示用） */
    var errorMessage: String? = null
    /** 来电依赖未就绪时的重试次数 */
    private var incomingRetryCount: Int = 0

    // ═══ 通话状态机 ═══
    enum class State { IDLE, CALLING, RINGING, CONNECTED, ENDED }

    /**
     * Raw backing value; every assignment through state goes through the setter below, which is
     * where timeouts and timestamps are managed.
     */
    @Volatile private var _state: State = State.IDLE

    /** 通话状态 */
    var state: State
        get() = _state
        internal set(value) {
            // Assigning the same value does nothing, so the timeout is not re-armed and
            // stateSinceMs is not refreshed; RINGING to CALLING in acceptCall is a real change and
            // therefore starts a fresh 60-second window.
            if (_state != value) {
                _state = value
                stateSinceMs = System.currentTimeMillis()
                // 呼叫/响铃阶段开始计时，离开阶段取消
                if (value == State.CALLING || value == State.RINGING) scheduleCallTimeout()
                else cancelCallTimeout()
            }
        }

    // ═══ 状态时间戳（僵尸通话检测用） ═══
    /** state 变为当前状态的时间戳（ms） */
    @Volatile private var stateSinceMs: Long = 0

    // ═══ 待处理信令缓冲 ═══

    /**
     * 收到远端 offer 但 PeerConnection 尚未就绪时的缓存，
     * PC 建好后（acceptCall / retryStartAudio）再 setRemoteDescription。
     */
    private var pendingRemoteOffer: String? = null
    /**
     * Holds the type string sent by the peer; replay uppercases it and resolves it with
     * fromCanonicalForm, so "offer" becomes Type.OFFER. The slot holds one offer, so a newer one
     * overwrites an older unreplayed one.
     */
    private var pendingRemoteOfferType: String = "offer"

    /**
     * PeerConnection 尚未就绪时收到的 ICE candidate 缓冲，
     * 就绪后由 flushPendingRemoteIce 重放。
     */
    private val pendingRemoteIce = mutableListOf<IceCandidate>()

    // ═══ 回调（由 ViewModel 注册） ═══
    /** 本地 SDP 发给对端：接通前 offer → call_invite、answer → call_accept；接通后 → call_data 重协商 */
    internal var onLocalSdp: ((SessionDescription) -> Unit)? = { sdp ->
        val extra = mapOf("sdp" to sdp.description, "sdp_type" to sdp.type.name.lowercase(), "call_type" to if (isVideoCall) "video" else "audio")
        when {
            // Once CONNECTED, any SDP, offer or answer, goes out as call_data flagged renegotiate;
            // before that, an offer becomes call_invite and an answer becomes call_accept carrying
            // audio_only. Example: acceptCall(audioOnly = true) in CALLING sends call_accept with
            // audio_only=true and call_type "video" for a video call.
            state == State.CONNECTED -> wsManager?.sendCallSignal("call_data", lastPeerId, extra + ("renegotiate" to true))
            sdp.type == SessionDescription.Type.OFFER -> wsManager?.sendCallSignal("call_invite", lastPeerId, extra)
            else -> wsManager?.sendCallSignal("call_accept", lastPeerId, extra + ("audio_only" to localAudioOnly))
        }
    }
    /**
     * Each local candidate is sent as soon as it is gathered, with a null sdpMid sent as an empty
     * string; with continual gathering, candidates can keep arriving for the whole call.
     */
    internal var onLocalIceCandidate: ((IceCandidate) -> Unit)? = {
        wsManager?.sendCallSignal("call_ice", lastPeerId, mapOf("sdpMid" to (it.sdpMid ?: ""), "sdpMLineIndex" to it.sdpMLineIndex, "candidate" to it.sdp))
    }
    /**
     * Fired from onConnectionChange on the main thread, from the blank-SDP path of onRemoteAccept,
     * and from its 3-second fallback.
     */
    internal var onConnected: (() -> Unit)? = null
    internal var onDisconnected: (() -> Unit)? = null
    /**
     * Only reports SDP create or set failures; nothing here ends the call on error, so the state
     * stays where it was until a timeout or a hangup.
     */
    internal var onError: ((message: String) -> Unit)? = null
    /** 通话记录回调：(对端ID, direction:'out'|'in'|'reject', 时长秒, 是否已接通, callType:'audio'|'video') */
    var onCallRecord: ((peerId: Int, direction: String, durationSec: Int, connected: Boolean, callType: String) -> Unit)? = null
    /**
     * Fired when RECORD_AUDIO is missing; after the grant, the host is expected to call
     * retryStartAudio, which builds the PeerConnection the aborted path skipped.
     */
    var onPermissionRequired: (() -> Unit)? = null  // 缺麦克风权限时触发
    // ═══ 视频 ═══
    /** 视频通话标志 */
    var isVideoCall: Boolean = false
    /** 本方是否选择纯语音（不开本地摄像头） */
    @Volatile var localAudioOnly: Boolean = false
    /** 已发起过视频重协商（防重复 createOffer） */
    @Volatile internal var videoUpgraded: Boolean = false
    /** 本地视频轨是否已 addTrack 到 PC（防重复 addTrack） */
    @Volatile internal var localVideoAttachedToPc: Boolean = false
    /** 本方发出的切换请求待对方确认 */
    @Volatile var switchPending: Boolean = false
        /**
         * Set by requestSwitch and cleared by onSwitchAccepted, onSwitchRejected or cleanup; it
         * only tracks an outstanding request and blocks nothing here.
         */
        private set
    /** 对方发来的切换请求（UI 弹窗确认用） */
    val switchRequest = mutableStateOf<String?>(null)
    /** 摄像头权限请求回调 */
    var onVideoPermissionRequired: (() -> Unit)? = null
    /** 远端视频就绪标志（Composable 据此显示远端 surface） */
    val remoteVideoReady = mutableStateOf(false)
    /** 本地摄像头采集就绪标志（Composable 据此显示本地 surface） */
    val localVideoReady = mutableStateOf(false)

    /** UI 快照（Compose 可 observe） */
    val uiState = mutableStateOf(State.IDLE)

    /**
     * Main-looper handler for connection-state posts and the ring timeout; removeCallbacks only
     * removes runnables posted to this same handler, which is why the timeout always uses it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    // ═══ ICE 服务器 ═══
    /**
     * 默认 ICE server 列表（STUN）。
     * 经 /chat/api/turn-credentials 拉到 TURN 凭证后，由 iceServerList 替换。
     */
    private val iceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:media.example:3478").createIceServer(),
        PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer(),
    )
    /** 当前使用的 ICE server 列表（TURN 凭证加载后替换） */
    @Volatile private var iceServerList: List<PeerConnection.IceServer> = iceServers
    /** TURN 凭证是否已加载（一次性，避免重复拉取） */
    @Volatile private var turnLoaded: Boolean = false
    /** 最近一次创建 PeerConnection 所用的配置 */
    private var rtcConfig: PeerConnection.RTCConfiguration = PeerConnection.RTCConfiguration(iceServers).apply {
        // Unified Plan is what the addTrack and transceiver-based onTrack calls in this object
        // rely on; MAXBUNDLE carries audio and video on one transport. createPeerConnection
        // rebuilds the same policies around the current server list and stores the result here.
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
    }

    // ═══ 权限检查 ═══

    fun checkMicPermission(): Boolean {
        // A missing context reads as a missing permission, so startCall without context takes the
        // permission branch instead of failing outright.
        val ctx = context ?: return false
        return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /** 摄像头权限检查（CAMERA 未授权就采集会抛 SecurityException） */
    fun checkCameraPermission(): Boolean {
        // Same check for CAMERA; video paths call it before opening the camera, since capture
        // without the grant throws.
        val ctx = context ?: return false
        return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    // ═══ 调试日志 ═══
    private const val CALL_DEBUG_FILE: Boolean = false

    /** 调试日志（logcat） */
    internal fun dbgLog(tag: String, msg: String) {
        // Any logging exception is swallowed so debug output can never interrupt call setup.
        try {
            Log.i("WebRtcCallDbg", "$tag: $msg")
        } catch (e: Exception) {}
    }

    /** 改写 SDP 中视频 m= 段的方向属性
     *  @param wantRecv true=recvonly / false=sendonly */
    internal fun fixVideoDirection(sdp: String, wantRecv: Boolean): String {
        // Walks the SDP line by line, marking each media section as video or not at its m= line,
        // and rewrites every sendrecv, sendonly or recvonly attribute inside video sections to the
        // one wanted direction; all other lines are kept. Example: audio section with a=sendrecv,
        // then video with a=sendrecv, and wantRecv=false gives audio unchanged and video
        // a=sendonly. Any exception returns the input unchanged.
        return try {
            val out = mutableListOf<String>()
            var inVideo = false
            for (line in sdp.split("\n")) {
                // Session-level lines before the first m= line are copied as they are, because
                // inVideo starts false and only an m= line can change it.
                if (line.startsWith("m=")) inVideo = line.startsWith("m=video")
                if (!inVideo) { out.add(line); continue }
                when {
                    line.startsWith("a=sendrecv") -> out.add(if (wantRecv) "a=recvonly" else "a=sendonly")
                    line.startsWith("a=sendonly") -> out.add(if (wantRecv) "a=recvonly" else "a=sendonly")
                    line.startsWith("a=recvonly") -> out.add(if (wantRecv) "a=recvonly" else "a=sendonly")
                    else -> out.add(line)
                }
            }
            out.joinToString("\n")
        } catch (e: Exception) { sdp }
    }

    // ═══ 主动拨出 ═══

    fun startCall(toUserId: Int, toName: String, video: Boolean = false) {
        // The video flags are reset before any guard, so the delayed retry below and the
        // permission branches all start from the same per-call flags.
        isVideoCall = video
        localAudioOnly = false          // 主动拨出：重置纯语音标志
        videoUpgraded = false
        localVideoAttachedToPc = false
        switchRequest.value = null
        switchPending = false

        // 入口状态无条件打印，便于排查
        dbgLog("startCall", "entry to=$toUserId name=$toName video=$video wsManager=${wsManager != null} state=$state")
        // At most one wait: after 1 s the call is retried once if wsManager has appeared,
        // otherwise it is abandoned.
        if (wsManager == null) {
            Log.w("WebRtcCall", "startCall: wsManager 未就绪，异步等待")
            Handler(Looper.getMainLooper()).postDelayed({
                if (wsManager == null) {
                    Log.e("WebRtcCall", "startCall: wsManager 仍为 null，放弃")
                    // Only uiState shows ENDED; the internal state is left as it was and no
                    // delayed return to IDLE is scheduled.
                    errorMessage = "通话初始化失败：网络未就绪"; uiState.value = State.ENDED; return@postDelayed
                }
                startCall(toUserId, toName, video)    // 重试（走完整 guard + 清理）
            }, 1000); return
        }
        dbgLog("startCall", "micPerm=${checkMicPermission()} camPerm=${checkCameraPermission()}")
        // 0) 权限引导优先：缺权限时先进 CALLING 并请求权限，授权后由 retryStartAudio 继续
        if (!checkMicPermission()) {
            Log.w("WebRtcCall", "startCall: 等待麦克风权限")
            lastPeerId = toUserId
            peerName = toName
            isInitiator = true
            errorMessage = null
            callDurationSec = 0
            state = State.CALLING
            uiState.value = State.CALLING
            onPermissionRequired?.invoke()
            return
        }
        // A video call also needs CAMERA before anything is built; the same CALLING placeholder
        // waits for retryStartAudio.
        if (video && !checkCameraPermission()) {
            Log.w("WebRtcCall", "startCall: 等待摄像头权限（视频通话）")
            lastPeerId = toUserId
            peerName = toName
            isInitiator = true
            errorMessage = null
            callDurationSec = 0
            state = State.CALLING
            uiState.value = State.CALLING
            onVideoPermissionRequired?.invoke()
            return
        }
        // 1) 上次通话的状态或底层资源残留 → 先清理
        if (state != State.IDLE) {
            Log.w("WebRtcCall", "startCall 状态残留: $state, 强制重置")
            cleanup()
        } else if (peerConnection != null || localVideoTrack != null || videoCapturer != null) {
            Log.w("WebRtcCall", "startCall 检测到底层资源残留，强制清理")
            cleanup()
        }
        lastPeerId = toUserId
        peerName = toName
        isInitiator = true
        errorMessage = null
        callDurationSec = 0
        // Moving into CALLING here arms the ring timeout and stamps stateSinceMs for isBusy.
        uiState.value = State.CALLING
        state = State.CALLING
        // 初始化失败（如 SecurityException）→ UI 显错而不闪退
        try {
            // The factory must exist before createPeerConnection; ensureTurnLoaded may block this
            // thread for up to 500 ms so that the first PeerConnection can already use TURN
            // servers.
            initFactory()
            ensureTurnLoaded()
            createPeerConnection()
        } catch (e: Exception) {
            Log.e("WebRtcCall", "startCall 初始化失败: ${e.message}", e)
            errorMessage = "通话初始化失败: ${e.message}"
            state = State.ENDED
            uiState.value = State.ENDED
            return
        }
        // 视频通话：建本地摄像头轨（暂不挂 PC）
        if (isVideoCall && !localAudioOnly) addLocalVideoTrack(attachToPc = false)
        dbgLog("startCall", "initFactory+PC ok, createOffer video=$isVideoCall")
        // The initial offer asks to receive audio only, whatever the call type.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        // Flow: create the offer, rewrite its video direction, apply the rewritten text locally,
        // and only after the local set succeeds pass that same object to onLocalSdp, so the peer
        // receives exactly what was applied here.
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    // 视频通话修正视频 m= 段方向
                    val sdpStr = it.description
                    // wantRecv=false turns every video section of this offer into sendonly.
                    val fixedSdp = if (isVideoCall) fixVideoDirection(sdpStr, wantRecv = false) else sdpStr
                    val fixedSdpObj = SessionDescription(it.type, fixedSdp)
                    dbgLog("startCall", "createOffer OK to=$toUserId originalLen=${sdpStr.length} fixedLen=${fixedSdp.length} video=$isVideoCall setLocal")
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetSuccess() {
                            dbgLog("startCall", "setLocalDescription OK sdpLen=${fixedSdp.length} → onLocalSdp callback")
                            onLocalSdp?.invoke(fixedSdpObj)
                        }
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            dbgLog("startCall", "setLocalDescription FAILED: $error")
                            onError?.invoke("createOffer failed: $error")
                        }
                    }, fixedSdpObj)
                }
            }
            // Failure is only reported; the call stays in CALLING until the timeout or a hangup.
            override fun onCreateFailure(error: String?) {
                dbgLog("startCall", "createOffer FAILED: $error")
                onError?.invoke("createOffer failed: $error")
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    // ═══ 对端来电 ═══

    fun onIncomingCall(fromUserId: Int, fromName: String, video: Boolean = false) {
        dbgLog("onIncomingCall", "from=$fromUserId name=$fromName video=$video")
        // Same per-call reset as in startCall, done before the dependency retry so that every
        // retried invocation starts clean.
        isVideoCall = video
        localAudioOnly = false          // 新来电重置纯语音标志
        videoUpgraded = false
        localVideoAttachedToPc = false
        switchRequest.value = null
        switchPending = false
        // 依赖（wsManager/context）未就绪时每 500ms 重试，最多 10 次
        if (wsManager == null || context == null) {
            Log.w("WebRtcCall", "onIncomingCall: wsManager=$wsManager context=$context，异步重试")
            if (WebRtcCallManager.incomingRetryCount < 10) {
                WebRtcCallManager.incomingRetryCount++
                Handler(Looper.getMainLooper()).postDelayed({ onIncomingCall(fromUserId, fromName, video) }, 500)
            } else {
                Log.e("WebRtcCall", "onIncomingCall: 5 秒后依赖仍缺失，放弃来电")
                WebRtcCallManager.incomingRetryCount = 0
            }
            return
        }
        // Reset on success so the next incoming call gets its own ten retries.
        WebRtcCallManager.incomingRetryCount = 0
        // 状态残留 / 底层资源残留 → 先清理
        if (state != State.IDLE) {
            Log.w("WebRtcCall", "onIncomingCall 状态残留: $state, 强制重置")
            cleanup()
        } else if (peerConnection != null || localVideoTrack != null || videoCapturer != null) {
            Log.w("WebRtcCall", "onIncomingCall 检测到底层资源残留，强制清理")
            cleanup()
        }
        lastPeerId = fromUserId
        peerName = fromName
        isInitiator = false
        errorMessage = null
        callDurationSec = 0
        // Entering RINGING arms the 60-second timeout, after which endCall sends call_reject and
        // shows the missed-call text.
        uiState.value = State.RINGING
        state = State.RINGING

        // 来电系统通知（锁屏/后台可见）
        showIncomingCallNotification(fromName, video)

        // 建 PC 之前预校权限：缺权限时保持 RINGING 并请求权限，授权后由 retryStartAudio 继续
        val appCtxForPerm = context
        if (appCtxForPerm != null) {
            // Missing permissions leave the call in RINGING with no PeerConnection and no
            // ringtone; retryStartAudio later builds the connection, replays the buffered offer
            // and starts ringing.
            if (ContextCompat.checkSelfPermission(appCtxForPerm, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w("WebRtcCall", "onIncomingCall: 麦克风权限未授权，弹出申请")
                onPermissionRequired?.invoke()
                return
            }
            if (video && ContextCompat.checkSelfPermission(appCtxForPerm, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w("WebRtcCall", "onIncomingCall: 摄像头权限未授权（视频来电），弹出申请")
                onVideoPermissionRequired?.invoke()
                return
            }
        }
        // 初始化失败 → 记录原因而不闪退
        try {
            initFactory()
            ensureTurnLoaded()
            // 来电不主动 createOffer，等对方 offer 经 onRemoteOffer 到达
            createPeerConnection()
        } catch (e: Exception) {
            // On failure peerConnection stays null, so the peer's offer is buffered by
            // onRemoteOffer, and the user still hears the ringtone below.
            Log.e("WebRtcCall", "onIncomingCall 初始化失败: ${e.message}", e)
            errorMessage = "来电初始化失败: ${e.message}"
            // 铃声照旧（用户能看到来电提示）
            startRingtone()
            requestAudioFocus()
            return
        }

        // 来电铃声
        startRingtone()
        requestAudioFocus()
    }

    /** 显示来电系统通知（锁屏/后台可见） */
    private fun showIncomingCallNotification(fromName: String, video: Boolean) {
        // A no-op without context; any exception from the service call is swallowed so the
        // incoming-call path continues.
        try {
            val ctx = context ?: return
            ChatForegroundService.notifyIncomingCall(ctx, fromName, video)
        } catch (e: Exception) {}
    }

    /** 取消来电系统通知 */
    private fun cancelIncomingCallNotification() {
        // Called from acceptCall and from every cleanup; it does nothing without context and
        // swallows errors.
        try {
            val ctx = context ?: return
            ChatForegroundService.cancelIncomingCall(ctx)
        } catch (e: Exception) {}
    }

    /** 接听电话 */
    fun acceptCall(audioOnly: Boolean = false) {
        // Without wsManager the answer could not be sent, so the UI is shown ended while the
        // internal state is left as it was.
        if (wsManager == null) {
            Log.e("WebRtcCall", "acceptCall: wsManager 为 null，放弃接听")
            errorMessage = "通话初始化失败：网络未就绪"; uiState.value = State.ENDED; return
        }
        // Only a ringing call can be answered, so a double tap, or an accept arriving after a
        // timeout or cleanup, is ignored.
        if (state != State.RINGING) return
        // Decides whether the camera opens below and travels to the peer as audio_only inside
        // call_accept.
        localAudioOnly = audioOnly          // false=视频(默认) / true=语音
        cancelIncomingCallNotification()

        // 重放缓存的远端 offer
        pendingRemoteOffer?.let { sdp ->
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() {
                    flushPendingRemoteIce()
                }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    onError?.invoke("acceptCall setRemoteDescription failed: $error")
                }
            }, SessionDescription(SessionDescription.Type.fromCanonicalForm(pendingRemoteOfferType.uppercase()), sdp))
            pendingRemoteOffer = null
        }

        // 视频通话且非纯语音接听：建本地摄像头轨
        if (isVideoCall && !localAudioOnly) addLocalVideoTrack(attachToPc = false)

        // Leaving RINGING for CALLING restarts the 60-second timeout, now covering the SDP and ICE
        // exchange.
        stopRingtone()
        state = State.CALLING        // 接听后等待 SDP/ICE 交换
        uiState.value = State.CALLING

        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        // Same create, rewrite, set-local, send chain as the offer, but wantRecv=true: every video
        // section of the answer becomes recvonly, for example a sendonly video offer gets a
        // recvonly answer.
        peerConnection?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(answerDesc: SessionDescription?) {
                answerDesc?.let {
                    val answerSdp = it.description
                    val fixedAnswerSdp = if (isVideoCall) fixVideoDirection(answerSdp, wantRecv = true) else answerSdp
                    val fixedAnswerObj = SessionDescription(it.type, fixedAnswerSdp)
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetSuccess() {
                            onLocalSdp?.invoke(fixedAnswerObj)
                        }
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            onError?.invoke("createAnswer setLocalDescription failed: $error")
                        }
                    }, fixedAnswerObj)
                }
            }
            override fun onCreateFailure(error: String?) {
                onError?.invoke("acceptCall createAnswer failed: $error")
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /** 接听电话（纯语音模式） */
    fun acceptCallAsAudio() {
        // Convenience entry for the "answer as voice" button; onLocalSdp then reports
        // audio_only=true and the camera is never opened.
        Log.i(TAG, "acceptCallAsAudio: 以语音方式接听视频来电")
        acceptCall(audioOnly = true)
    }

    // ═══ 视频通话区（中途升级 + 切换协议） ═══

    /**
     * 暂停本地摄像头采集（轨保留，便于无损切回视频）；非主线程调用时切主线程执行。
     */
    private fun stopLocalVideoForPeerAudio() {
        // Capturer calls are kept on the main thread by re-posting; only capture and the
        // local-ready flag change, so the track and its sender stay in the PeerConnection for a
        // later switch back.
        if (android.os.Looper.myLooper() !== android.os.Looper.getMainLooper()) {
            android.os.Handler(android.os.Looper.getMainLooper()).post { stopLocalVideoForPeerAudio() }
            return
        }
        try {
            localVideoReady.value = false
            try { videoCapturer?.stopCapture() } catch (e: Exception) {}
            Log.i(TAG, "stopLocalVideoForPeerAudio: 已暂停本地摄像头采集（轨保留，便于无损切回视频）")
        } catch (e: Exception) {
            Log.e(TAG, "stopLocalVideoForPeerAudio 异常: ${e.message}")
        }
    }

    /** 通话中开摄像头：建轨并挂到 PC，然后发起重协商 */
    fun enableVideoInCall() {
        // Requires a video call that is already CONNECTED and the camera permission; each failed
        // precondition returns without touching the connection.
        if (!isVideoCall) return
        if (state != State.CONNECTED) {
            Log.w(TAG, "enableVideoInCall: 非通话中(state=$state)，忽略"); return
        }
        if (!checkCameraPermission()) {
            Log.w(TAG, "enableVideoInCall: 等待摄像头权限"); onVideoPermissionRequired?.invoke(); return
        }
        localAudioOnly = false
        try {
            // If the track already exists but is detached, addLocalVideoTrack attaches it through
            // its early branch, and the following attach returns because the flag is already set;
            // the second call only matters when the first one skipped attaching.
            addLocalVideoTrack()                        // 建轨并挂 PC
            attachLocalVideoToPc()
        } catch (e: Exception) {
            Log.e(TAG, "enableVideoInCall: 开摄像头失败 ${e.message}")
            return
        }
        // Without an attached video sender the new offer would carry no camera, so renegotiation
        // is abandoned.
        if (!localVideoAttachedToPc) { Log.w(TAG, "enableVideoInCall: 视频轨未挂 PC，放弃重协商"); return }
        // Set before the offer so that startVideoRenegotiation will not issue a second offer for
        // the same upgrade.
        videoUpgraded = true
        // The offer is sent without rewriting; because the state is CONNECTED, onLocalSdp routes
        // it as call_data with renegotiate.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    // Sent as created: the video m-line sends the camera just attached
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetSuccess() { onLocalSdp?.invoke(it) }
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) { onError?.invoke("enableVideoInCall setLocal failed: $error") }
                    }, it)
                }
            }
            override fun onCreateFailure(error: String?) { onError?.invoke("enableVideoInCall createOffer failed: $error") }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
        Log.i(TAG, "enableVideoInCall: 已开启摄像头并发起重协商")
    }

    /** 发起切换（target: "video" | "audio"；通话中才可） */
    fun requestSwitch(target: String) {
        // Valid only in CONNECTED, for "video" or "audio", and only when it changes the current
        // mode, taken as isVideoCall && !localAudioOnly. Example: a video call the user answered
        // as voice has curVideo false, so "video" is sent and "audio" is dropped.
        if (state != State.CONNECTED) { Log.w(TAG, "requestSwitch: 非通话中(state=$state)，忽略"); return }
        if (target != "video" && target != "audio") return
        val curVideo = isVideoCall && !localAudioOnly
        if (target == "audio" && !curVideo) return   // 已是语音，切语音无意义
        if (target == "video" && curVideo) return   // 已是视频，切视频无意义
        switchPending = true
        wsManager?.sendCallSignal("call_switch_request", lastPeerId, mapOf("target" to target))
        Log.i(TAG, "requestSwitch: 已请求切换为 $target")
    }

    /** 收到对方切换请求（UI 弹窗确认用） */
    fun onSwitchRequest(target: String) {
        // Stores the target for the confirmation dialog; a second request before the user answers
        // simply overwrites the first.
        if (state != State.CONNECTED) return
        if (target != "video" && target != "audio") return
        switchRequest.value = target
        Log.i(TAG, "onSwitchRequest: 对方请求切换为 $target，等待用户确认")
    }

    /** 用户响应切换（accept=true 接受并本地切换；false 拒绝） */
    fun respondSwitch(accept: Boolean) {
        // The request is cleared before acting, so the dialog closes at once; on accept, this side
        // switches as non-initiator and then waits for the peer's renegotiation offer.
        val target = switchRequest.value ?: return
        switchRequest.value = null
        if (accept) {
            applyLocalSwitch(target, initiator = false)
            wsManager?.sendCallSignal("call_switch_accept", lastPeerId, mapOf("target" to target))
        } else {
            wsManager?.sendCallSignal("call_switch_reject", lastPeerId, mapOf("target" to target))
            Log.i(TAG, "respondSwitch: 已拒绝切换为 $target")
        }
    }

    /** 收到对方接受（本地执行切换，本方为发起方负责重协商） */
    fun onSwitchAccepted(target: String) {
        // The side that asked becomes the initiator, so it attaches its camera and sends the
        // renegotiation offer.
        if (state != State.CONNECTED) return
        switchPending = false
        applyLocalSwitch(target, initiator = true)
    }

    /** 收到对方拒绝（errorMessage 提示 3s） */
    fun onSwitchRejected(target: String) {
        // The delayed clear only runs if errorMessage still holds this text, so a newer message
        // set in the meantime is not wiped.
        switchPending = false
        val msg = if (target == "video") "对方暂不接受视频通话" else "对方暂不接受语音通话"
        errorMessage = msg
        Handler(Looper.getMainLooper()).postDelayed({ if (errorMessage == msg) errorMessage = null }, 3000)
        Log.i(TAG, "onSwitchRejected: 对方拒绝切换为 $target")
    }

    /** 本地执行切换（initiator=true 时挂视频轨并发起重协商；否则等待对方 offer） */
    private fun applyLocalSwitch(target: String, initiator: Boolean) {
        // Re-posts itself to the main thread because it touches the capturer and Compose state.
        if (android.os.Looper.myLooper() !== android.os.Looper.getMainLooper()) {
            android.os.Handler(android.os.Looper.getMainLooper()).post { applyLocalSwitch(target, initiator) }
            return
        }
        // Going to audio only pauses capture; no renegotiation is sent, so the video sender stays
        // negotiated but receives no new frames.
        if (target == "audio") {
            // 视频→语音：暂停摄像头采集（轨保留）
            localAudioOnly = true
            stopLocalVideoForPeerAudio()
            Log.i(TAG, "applyLocalSwitch: 已切换为语音通话")
        } else {
            // 语音→视频
            if (!checkCameraPermission()) {
                Log.w(TAG, "applyLocalSwitch: 等待摄像头权限")
                onVideoPermissionRequired?.invoke()
                return
            }
            // Setting isVideoCall lets a call that started as audio become a video call.
            isVideoCall = true
            localAudioOnly = false
            val capturer = videoCapturer
            val track = localVideoTrack
            // An existing capturer and track are resumed at the saved size, for example 1280x720
            // at 30 fps, instead of reopening the camera.
            if (capturer != null && track != null) {
                // 轨仍在，恢复采集
                try { capturer.startCapture(lastCaptureWidth, lastCaptureHeight, 30); localVideoReady.value = true
                    Log.i(TAG, "applyLocalSwitch: 已恢复本地视频采集") }
                catch (e: Exception) { Log.e(TAG, "applyLocalSwitch: 恢复采集失败 ${e.message}") }
            } else {
                // 本地摄像头轨尚未建立，建轨但此处不挂 PC
                try {
                    addLocalVideoTrack(attachToPc = false)
                } catch (e: Exception) {
                    Log.e(TAG, "applyLocalSwitch: 开摄像头失败 ${e.message}"); return
                }
            }
            // The initiator attaches its track and clears videoUpgraded so startVideoRenegotiation
            // always issues a fresh offer; the other side attaches its track when the offer
            // arrives, in onRemoteRenegotiateOffer.
            if (initiator) {
                attachLocalVideoToPc(); videoUpgraded = false; startVideoRenegotiation()    // 发起方挂轨并发起重协商
            } else {
                Log.i(TAG, "applyLocalSwitch: 等待对方重协商 offer")
            }
            Log.i(TAG, "applyLocalSwitch: 已切换为视频通话 initiator=$initiator")
        }
    }

    /** 发起视频重协商（仅发起方调用） */
    private fun startVideoRenegotiation() {
        // videoUpgraded makes this a one-shot per upgrade; callers clear the flag when they need a
        // new offer.
        if (videoUpgraded) return
        videoUpgraded = true
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        // Offers to receive both audio and video and is sent without rewriting; in CONNECTED,
        // onLocalSdp sends it as call_data with renegotiate.
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp?.let {
                    // Sent as created: the video m-line keeps sendrecv
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetSuccess() { onLocalSdp?.invoke(it) }
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) { onError?.invoke("videoRenegotiate setLocal failed: $error") }
                    }, it)
                }
            }
            override fun onCreateFailure(error: String?) { onError?.invoke("videoRenegotiate createOffer failed: $error") }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, constraints)
        Log.i(TAG, "startVideoRenegotiation: 已发起视频重协商")
    }

    /** 对端 offer（PC 未就绪时缓存，待 acceptCall / retryStartAudio 重放） */
    fun onRemoteOffer(sdp: String, type: String) {
        // Without a connection the offer goes into the single pending slot, overwriting any
        // earlier one; otherwise the slot is cleared and the offer applied at once. No answer is
        // produced here: acceptCall creates it once the user answers.
        dbgLog("onRemoteOffer", "sdpLen=${sdp.length} type=$type state=$state")
        val p = peerConnection
        if (p == null) {
            Log.w("WebRtcCall", "onRemoteOffer: peerConnection 为 null，缓存远端 offer 等待重放")
            pendingRemoteOffer = sdp
            pendingRemoteOfferType = type
            return
        }
        pendingRemoteOffer = null
        p.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() { flushPendingRemoteIce() }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { onError?.invoke("onRemoteOffer setRemoteDescription failed: $error") }
        }, SessionDescription(SessionDescription.Type.fromCanonicalForm(type.uppercase()), sdp))
    }

    /** 对端重协商 offer（中途开视频时收到 → setRemote→answer 不重建 PC） */
    fun onRemoteRenegotiateOffer(sdp: String, type: String = "offer") {
        // Handles a mid-call offer on the existing connection: set remote, attach the local camera
        // if this side is in video mode, create the answer, set it locally and send it. Without a
        // connection, the offer is parked in the same pending slot as an initial offer.
        dbgLog("onRemoteRenegotiateOffer", "sdpLen=${sdp.length} type=$type state=$state")
        val p = peerConnection ?: run { pendingRemoteOffer = sdp; pendingRemoteOfferType = type; return }
        p.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() {
                // 已同意切视频：本地摄像头轨先挂 PC，answer 才带上本方视频
                if (isVideoCall && !localAudioOnly) addLocalVideoTrack()
                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                }
                p.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(answerDesc: SessionDescription?) {
                        answerDesc?.let {
                            p.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) {}
                                override fun onSetSuccess() { onLocalSdp?.invoke(it) }
                                override fun onCreateFailure(error: String?) {}
                                override fun onSetFailure(error: String?) { onError?.invoke("renegotiate setLocal failed: $error") }
                            }, it)
                        }
                    }
                    override fun onCreateFailure(error: String?) { onError?.invoke("renegotiate createAnswer failed: $error") }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                }, constraints)
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { onError?.invoke("renegotiate setRemoteDescription failed: $error") }
        }, SessionDescription(SessionDescription.Type.fromCanonicalForm(type.uppercase()), sdp))
    }

    /** 本端发起重协商后收到的远端 answer */
    fun onRemoteRenegotiateAnswer(sdp: String, type: String = "answer") {
        dbgLog("onRemoteRenegotiateAnswer", "sdpLen=${sdp.length} type=$type state=$state")
        // Dropped when there is no connection; unlike the other remote paths, it does not flush
        // buffered ICE.
        val p = peerConnection ?: return
        p.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { onError?.invoke("renegotiate answer setRemoteDescription failed: $error") }
        }, SessionDescription(SessionDescription.Type.fromCanonicalForm(type.uppercase()), sdp))
    }

    // ═══ 对端接听 ═══

    fun onRemoteAccept(sdp: String = "", type: String = "answer", peerAudioOnly: Boolean = false) {
        // 对端以语音接听视频来电 → 本方同步切纯语音
        if (peerAudioOnly && isVideoCall) {
            // When the peer answers a video call by voice, this side pauses its camera too, so
            // neither side sends video.
            Log.i(TAG, "onRemoteAccept: 对端语音接听，本方同步切纯语音（关摄像头）")
            localAudioOnly = true
            stopLocalVideoForPeerAudio()
        }
        // An accept without SDP marks the call connected immediately, without checking the current
        // state, and starts the duration timer.
        if (sdp.isBlank()) {
            // 对方接听（无 SDP）
            state = State.CONNECTED
            uiState.value = State.CONNECTED
            onConnected?.invoke()
            startTimer()
            return
        }
        // A real answer is applied only while CALLING, which drops duplicate or late accepts.
        if (state != State.CALLING) return
        val pc = peerConnection ?: run {
            Log.e("WebRtcCall", "onRemoteAccept: peerConnection 为 null")
            return
        }

        pc.setRemoteDescription(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() {
                    // 重放缓存的 ICE candidate
                    flushPendingRemoteIce()
                }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    onError?.invoke("onRemoteAccept setRemoteDescription failed: $error")
                }
            },
            SessionDescription(SessionDescription.Type.fromCanonicalForm(type.uppercase()), sdp)
        )
        // 3s 内 ICE 仍未连上则强制置为 CONNECTED
        Handler(Looper.getMainLooper()).postDelayed({
            // 3 s after the answer, a call still in CALLING is forced to CONNECTED; a later
            // CONNECTED from onConnectionChange is then ignored by its state check, so the timer
            // is not restarted.
            if (state == State.CALLING) {
                Log.w("WebRtcCall", "onRemoteAccept: ICE 3s 未 CONNECTED，强制置为 CONNECTED（音频已通）")
                state = State.CONNECTED
                uiState.value = State.CONNECTED
                onConnected?.invoke()
                startTimer()
            }
        }, 3000)
    }

    // ═══ ICE 候选 ═══

    fun onRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        // Without a connection the candidate is queued under the list lock; with one, it is
        // applied at once.
        val pc = peerConnection
        val iceCan = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        if (pc == null) {
            // PC 未就绪 — 缓存待重放
            synchronized(pendingRemoteIce) {
                pendingRemoteIce.add(iceCan)
            }
            Log.d("WebRtcCall", "onRemoteIceCandidate: PC 未就绪，缓存 candidate (${pendingRemoteIce.size})")
            return
        }
        pc.addIceCandidate(iceCan)
    }

    /** 把 pendingRemoteIce 缓存里的 candidates 重放给 PC */
    private fun flushPendingRemoteIce() {
        // The queue is kept when there is no connection. Otherwise it is snapshotted and cleared
        // under the lock, then applied outside it, one try each; for example, with three queued
        // candidates where the second throws, the first and third are still added.
        val pc = peerConnection ?: return
        val cached: List<IceCandidate>
        synchronized(pendingRemoteIce) {
            cached = pendingRemoteIce.toList()
            pendingRemoteIce.clear()
        }
        if (cached.isEmpty()) return
        Log.d("WebRtcCall", "flushPendingRemoteIce: 重放 ${cached.size} 个 candidate")
        cached.forEach { iceCan ->
            try {
                pc.addIceCandidate(iceCan)
            } catch (e: Exception) {
                Log.w("WebRtcCall", "flushPendingRemoteIce addIce 失败: ${e.message}")
            }
        }
    }

    // ═══ 远端挂断（区分错误原因） ═══

    fun onRemoteEnd(reason: String = "") {
        // Connection and role are read before cleanup wipes them, since the message depends on
        // both; this path sends no signal back and records no call.
        val wasConnected = state == State.CONNECTED
        val wasInitiator = isInitiator
        cleanup()
        val msg = when (reason) {
            "busy", "busy_private"   -> "对方正在通话中"
            "busy_group"             -> "对方正在群语音中"
            "answered_by_other"      -> "通话已在其他设备接听"
            "rejected_by_other"      -> "通话已在其他设备拒绝"
            "reject"                 -> "对方已拒绝通话"
            "cancel" -> if (!wasInitiator && !wasConnected) "未接来电" else null
            else     -> null
        }
        // "cancel" only produces the missed-call text for a receiver that never connected; unknown
        // reasons give no text and the shorter 1-second hold.
        finishWithReason(msg)
    }

    /** 统一收尾：uiState=ENDED → 短延迟（有原因 3s / 无原因 1s）后回 IDLE */
    private fun finishWithReason(msg: String?) {
        // cleanup has already set the internal state to IDLE, so only uiState lingers in ENDED;
        // the delayed step returns to IDLE only if uiState is still ENDED, so a call started
        // during the hold is not overwritten.
        errorMessage = msg
        uiState.value = State.ENDED
        Handler(Looper.getMainLooper()).postDelayed({
            if (uiState.value == State.ENDED) uiState.value = State.IDLE
        }, if (msg != null) END_HOLD_WITH_MSG_MS else END_HOLD_MS)
    }

    // ═══ 销毁 ═══

    /** 清理通话并释放 factory 的 EglBase */
    fun destroy() {
        // After the EGL context is released and cleared, the next addLocalVideoTrack creates a new
        // one.
        cleanup()
        try { factoryEglBase?.release() } catch (e: Exception) {}
        factoryEglBase = null
    }

    // ═══ 初始化 PeerConnectionFactory ═══

    private fun initFactory() {
        // factory 只建一次，之后复用
        if (peerConnectionFactory != null) return
        // Without context this returns without a factory, and createPeerConnection then yields a
        // null connection instead of throwing.
        val ctx = context ?: return

        // Global WebRTC initialization must precede building any factory or module.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )

        // Stored here for mute and speaker control; requestAudioFocus fetches it again.
        audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // 通话音源 + 硬件回声消除/降噪
        audioDeviceModule = JavaAudioDeviceModule.builder(ctx)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // 复用 factoryEglBase（由 destroy() 统一 release）
        val eglBase = factoryEglBase ?: EglBase.create().also { factoryEglBase = it }
        // The two flags are the library's Intel VP8 and H.264 High Profile switches; both codec
        // factories share the EGL context that the renderers use.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)

        // Built once and reused by every later call, since the guard above returns while it
        // exists.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
    }

    // ═══ TURN 凭证 ═══

    /**
     * 一次性后台加载 TURN 凭证，最多等待 500ms；
     * 超时则先用 STUN，拉取完成后更新 iceServerList 供后续 PC 使用。
     */
    private fun ensureTurnLoaded() {
        // Runs once per process: the flag is set before the fetch starts, so neither a failed nor
        // a slow fetch is ever retried. Example: a fetch taking 1.2 s leaves the first connection
        // on STUN only, while connections created after it lands use the TURN list.
        if (turnLoaded) return
        val latch = java.util.concurrent.CountDownLatch(1)
        // Set before the thread starts, so a second caller during the fetch returns at once
        // instead of starting another fetch.
        turnLoaded = true

        Thread {
            try {
                val turnServers = fetchTurnCredentials()
                if (turnServers.isNotEmpty()) {
                    // Only a non-empty result replaces the STUN defaults; the field is volatile so
                    // the next createPeerConnection on another thread sees it.
                    iceServerList = turnServers
                    Log.d(TAG, "TURN credentials loaded: ${turnServers.size} servers")
                }
            } catch (e: Exception) {
                Log.w(TAG, "TURN load failed: ${e.message}")
            } finally {
                latch.countDown()
            }
        }.start()

        try {
            // On timeout the caller proceeds, while the worker thread keeps running and may still
            // update iceServerList later.
            if (!latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "TURN load timeout(500ms), fallback to STUN only")
                // 不取消 fetch — 回来后更新 iceServerList，给后续 PC 用
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "TURN load interrupted: ${e.message}")
        }
    }

    /**
     * 从 /chat/api/turn-credentials 拉取 ICE server 列表。
     * 带 username/credential 的条目建为 TURN server，否则每个 URL 建一个无凭证 server。
     */
    private fun fetchTurnCredentials(): List<PeerConnection.IceServer> {
        // Exceptions from the network or JSON parsing are not caught here; they propagate to
        // ensureTurnLoaded, which logs them and keeps the STUN list.
        if (context == null) return emptyList()
        // 优先 chatToken，缺省时退回 token
        val rawToken = (AuthManager.chatToken ?: AuthManager.token)
        val url = URL("https://media.example:8443/chat/api/turn-credentials")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // The Authorization header is sent only when a non-blank token exists; otherwise the
            // request goes out without it.
            if (!rawToken.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $rawToken")
            }
            // Any non-200 status yields an empty list, leaving the current servers in place.
            if (conn.responseCode != 200) {
                Log.w(TAG, "TURN endpoint HTTP ${conn.responseCode}")
                return emptyList()
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A body without an "ice_servers" array gives an empty list; entries with a missing or
            // empty "urls" array are skipped.
            val servers = json.optJSONArray("ice_servers") ?: return emptyList()
            val list = mutableListOf<PeerConnection.IceServer>()
            for (i in 0 until servers.length()) {
                val s = servers.getJSONObject(i)
                val urlsArr = s.optJSONArray("urls") ?: continue
                val urls = mutableListOf<String>()
                for (j in 0 until urlsArr.length()) urls.add(urlsArr.getString(j))
                if (urls.isEmpty()) continue
                val username = s.optString("username", "")
                val credential = s.optString("credential", "")

                // Only when both username and credential are non-blank are all URLs grouped into
                // one authenticated server; otherwise each URL becomes its own server. Example:
                // one entry with two URLs and no credentials yields two servers.
                if (username.isNotBlank() && credential.isNotBlank()) {
                    list.add(
                        PeerConnection.IceServer.builder(urls)
                            .setUsername(username)
                            .setPassword(credential)
                            .createIceServer()
                    )
                } else {
                    // 无凭证 — 每个 URL 单独建 server
                    for (u in urls) {
                        list.add(PeerConnection.IceServer.builder(u).createIceServer())
                    }
                }
            }
            return list
        } finally {
            conn.disconnect()
        }
    }

    // ═══ 建立 PeerConnection ═══

    private fun createPeerConnection() {
        Log.d("WebRtcCall", "createPeerConnection: iceServers=${iceServerList.size} 个, factory=${peerConnectionFactory != null}")
        // 旧 PC 先 dispose，再建新 PC
        val old = peerConnection
        // The field is cleared before disposal so nothing reaches the connection while it is being
        // torn down.
        peerConnection = null
        if (old != null) {
            try { old.dispose() } catch (e: Exception) {}
        }
        // 每次按当前 iceServerList（可能已含 TURN）重建配置
        val configuration = PeerConnection.RTCConfiguration(iceServerList).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
        }
        rtcConfig = configuration
        // A null factory makes the connection null without an exception. Observer callbacks may
        // arrive off the main thread, so state changes are posted to uiHandler.
        peerConnection = peerConnectionFactory?.createPeerConnection(configuration, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate?.let {
                    onLocalIceCandidate?.invoke(it)
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                // Posting keeps the state setter, its timeout handling and the Compose state on
                // the main thread.
                uiHandler.post {
                    when (newState) {
                        PeerConnection.PeerConnectionState.CONNECTED -> {
                            // The check stops a late CONNECTED, for example after the 3-second
                            // fallback in onRemoteAccept, from restarting the call timer.
                            if (state != State.CONNECTED) {
                                state = State.CONNECTED
                                uiState.value = State.CONNECTED
                                onConnected?.invoke()
                                startTimer()
                            }
                        }
                        PeerConnection.PeerConnectionState.FAILED -> {
                            // A failed connection ends the call through endCall, so the peer gets
                            // call_end, call_cancel or call_reject and the call is recorded;
                            // already idle or ended calls are left alone.
                            if (state != State.IDLE && state != State.ENDED) {
                                onDisconnected?.invoke()
                                endCall()
                            }
                        }
                        else -> {}
                    }
                }
            }
            override fun onTrack(transceiver: org.webrtc.RtpTransceiver?) {
                // 远端视频轨到达 → 通知 Composable 渲染
                val track = transceiver?.receiver?.track() as? VideoTrack ?: return
                remoteVideoTrack = track
                uiHandler.post { remoteVideoReady.value = true }
            }
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
            // ICE 状态交给 WebRtcPeerConnectionObserver：接通时视频通话的发起方挂摄像头并发起重协商 offer
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = WebRtcPeerConnectionObserver().onIceConnectionChange(newState)
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: org.webrtc.MediaStream?) {}
            override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
            override fun onDataChannel(channel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        })
        // 本地音轨
        localAudioSource = peerConnectionFactory?.createAudioSource(MediaConstraints())
        // Each new connection gets a fresh audio source and track added with no stream ids.
        localAudioTrack = peerConnectionFactory?.createAudioTrack("audio0", localAudioSource)
        localAudioTrack?.setEnabled(true)
        peerConnection?.addTrack(localAudioTrack, listOf())
        // A new connection has no video sender yet, so the flag is reset and attachLocalVideoToPc
        // can add the camera to this connection.
        localVideoAttachedToPc = false
    }

    /** 建本地摄像头轨（优先前摄、取最大分辨率）；attachToPc=true 时同时挂到 PC */
    internal fun addLocalVideoTrack(attachToPc: Boolean = true) {
        // An existing track is reused and, if asked, attached, so the camera is never opened twice
        // in one call.
        if (localVideoTrack != null) {
            if (attachToPc) attachLocalVideoToPc()
            return
        }
        // Missing context, permission or factory all return silently, so callers must have run
        // initFactory first.
        val ctx = context ?: return
        if (!checkCameraPermission()) {
            Log.w(TAG, "addLocalVideoTrack: 无摄像头权限，跳过视频")
            return
        }
        val factory = peerConnectionFactory ?: return
        try {
            val enumerator = Camera2Enumerator(ctx)
            val deviceNames = enumerator.deviceNames
            hasMultipleCameras = deviceNames.size > 1
            // Prefers the first front-facing camera and otherwise falls back to the first listed
            // device.
            val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: deviceNames.firstOrNull()
            if (deviceName == null) {
                Log.w(TAG, "addLocalVideoTrack: 无摄像头")
                return
            }
            // The format with the largest pixel area wins; for example 1280x720 (921,600 pixels)
            // beats 640x480 (307,200). A camera without formats stops here, before anything is
            // created.
            val format = enumerator.getSupportedFormats(deviceName)?.maxByOrNull { it.width * it.height } ?: return
            val eglBase = factoryEglBase ?: EglBase.create().also { factoryEglBase = it }
            val helper = SurfaceTextureHelper.create("CameraCapturerThread", eglBase.eglBaseContext)
            val capturer = Camera2Capturer(ctx, deviceName, null)
            // The helper and capturer are stored before they are started, so cleanup can release
            // them even if a later step throws.
            videoSurfaceHelper = helper
            videoCapturer = capturer
            val source = factory.createVideoSource(false)
            localVideoSource = source
            // The capturer delivers frames on the helper's thread into the video source's
            // observer; capture starts at the chosen size and 30 fps.
            capturer.initialize(helper, ctx, source?.capturerObserver)
            capturer.startCapture(format.width, format.height, 30)
            lastCaptureWidth = format.width
            lastCaptureHeight = format.height
            val track = factory.createVideoTrack("video0", localVideoSource)
            localVideoTrack = track
            track?.setEnabled(true)
            if (attachToPc) attachLocalVideoToPc()
            // On any exception the objects built so far stay in their fields until cleanup
            // releases them.
            isFrontCamera = enumerator.isFrontFacing(deviceName)
            localVideoReady.value = true
            Log.d(TAG, "addLocalVideoTrack: $deviceName ${format.width}x${format.height} front=$isFrontCamera multi=$hasMultipleCameras attach=$attachToPc")
        } catch (e: Exception) {
            Log.e(TAG, "addLocalVideoTrack 失败: ${e.message}")
        }
    }

    /** 把本地视频轨挂到当前 PC（仅挂一次） */
    internal fun attachLocalVideoToPc() {
        // Adds the track to the current connection only once; a failing addTrack leaves the flag
        // false, which makes enableVideoInCall skip its offer.
        val track = localVideoTrack ?: return
        if (localVideoAttachedToPc) return
        val conn = peerConnection ?: return
        try { conn.addTrack(track, listOf()); localVideoAttachedToPc = true; Log.d(TAG, "本地视频轨已挂到 PC") }
        catch (e: Exception) { Log.e(TAG, "attachLocalVideoToPc 失败: ${e.message}") }
    }

    /** 切换前后摄像头（仅视频通话中可调；多摄设备才显示按钮） */
    fun switchCamera() {
        // Needs an active capturer and more than one camera; the done callback updates
        // isFrontCamera, and the saved capture size is kept.
        val capturer = videoCapturer
        if (capturer == null) {
            Log.w(TAG, "switchCamera: 当前无摄像头采集器（非视频通话中）"); return
        }
        if (!hasMultipleCameras) {
            Log.w(TAG, "switchCamera: 设备仅一个摄像头，忽略"); return
        }
        try {
            capturer.switchCamera(object : org.webrtc.CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) { isFrontCamera = isFront; dbgLog("switchCamera", "done front=$isFront") }
                override fun onCameraSwitchError(msg: String?) { dbgLog("switchCamera", "error: $msg") }
            })
        } catch (e: Exception) {
            Log.e(TAG, "switchCamera 异常: ${e.message}")
        }
    }

    /** 拿到 EglBase context（Composable 渲染 SurfaceViewRenderer 用） */
    val rendererEglContext: org.webrtc.EglBase.Context? get() = factoryEglBase?.eglBaseContext

    /** 拿到本地视频轨（Composable 预览用） */
    val localVideoTrackForPreview: VideoTrack? get() = localVideoTrack

    // ═══ 通话计时 ═══

    internal fun startTimer() {
        // Cancels any earlier timer and counts from zero; the first tick runs with no delay, so
        // the value reads 1 immediately and 4 at the 3-second tick.
        callTimer?.cancel()
        callDurationSec = 0
        val t = java.util.Timer("CallTimer", false)
        t.schedule(object : java.util.TimerTask() {
            override fun run() { callDurationSec++ }
        }, 0L, 1000L)
        callTimer = t
    }

    /** 防止 cleanup 重入 */
    @Volatile private var cleaningUp = false

    /**
     * 释放通话资源并复位状态；非主线程调用时切主线程执行。
     * 状态在 finally 中强制复位，任一释放步骤抛异常也不会残留旧通话标志。
     */
    internal fun cleanup() {
        // The flag stops re-entry while a cleanup is running. Off the main thread, the work is
        // only posted, so the caller continues before anything has been released.
        if (cleaningUp) return
        if (android.os.Looper.myLooper() !== android.os.Looper.getMainLooper()) {
            Log.w(TAG, "cleanup 被非主线程调用，切主线程执行")
            android.os.Handler(android.os.Looper.getMainLooper()).post { cleanup() }
            return
        }
        cleaningUp = true
        try {
            // Order of release: notification, timer, ringtone, audio focus, capturer, tracks,
            // sources, then the connection, and the capture helper after it.
            cancelIncomingCallNotification()
            dbgLog("cleanup", "entry state=$state pc=${peerConnection != null} videoTrack=${localVideoTrack != null}")
            callTimer?.cancel()
            callTimer = null
            stopRingtone()
            releaseAudioFocus()

            // 每步单独 try/catch，互不影响
            try { videoCapturer?.stopCapture() } catch (e: Exception) {}
            try { videoCapturer?.dispose() } catch (e: Exception) {}
            videoCapturer = null
            // The remote track is not disposed here; only the reference is dropped.
            remoteVideoTrack = null
            remoteVideoReady.value = false
            localVideoReady.value = false

            try { localVideoTrack?.dispose() } catch (e: Exception) {}
            localVideoTrack = null
            try { localVideoSource?.dispose() } catch (e: Exception) {}
            localVideoSource = null
            try { localAudioTrack?.dispose() } catch (e: Exception) {}
            localAudioTrack = null
            try { localAudioSource?.dispose() } catch (e: Exception) {}
            localAudioSource = null
            // 最后 PC
            val pc = peerConnection
            peerConnection = null
            if (pc != null) {
                try { pc.dispose() } catch (e: Exception) {}
            }
            try { videoSurfaceHelper?.dispose() } catch (e: Exception) {}
            videoSurfaceHelper = null
            // Buffered signaling from the old call is dropped so it can never be replayed into the
            // next connection.
            pendingRemoteOffer = null
            synchronized(pendingRemoteIce) { pendingRemoteIce.clear() }
        } catch (e: Exception) {
            Log.e(TAG, "cleanup 异常（已兜底复位状态）: ${e.message}", e)
        } finally {
            // The finally block resets the per-call fields even if a release step throws; setting
            // IDLE through the setter also cancels the ring timeout. uiState is not touched:
            // callers such as finishWithReason or forceReset set it.
            state = State.IDLE
            lastPeerId = 0
            peerName = ""
            isInitiator = false
            isVideoCall = false
            localAudioOnly = false
            videoUpgraded = false
            localVideoAttachedToPc = false
            switchRequest.value = null
            switchPending = false
            // Leaves the microphone unmuted and the speaker off, both in WebRTC and in the system,
            // for the next call.
            try { audioDeviceModule?.setMicrophoneMute(false); audioManager?.isMicrophoneMute = false; audioManager?.isSpeakerphoneOn = false } catch (e: Exception) {}
            muteOn = false
            speakerOn = false
            errorMessage = null
            cancelCallTimeout()
            // Cleared last, so a cleanup requested during the reset above is ignored.
            cleaningUp = false
        }
    }

    // ═══ 呼叫/来电超时 ═══

    /** 呼叫/来电超时毫秒：60 秒无应答自动结束 */
    private const val CALL_RING_TIMEOUT_MS = 60_000L

    /** 无原因结束时 ENDED 态保持时长 */
    private const val END_HOLD_MS = 1_000L

    /** 带原因结束时 ENDED 态保持时长（让用户看到原因） */
    private const val END_HOLD_WITH_MSG_MS = 3_000L

    /**
     * At most one timeout is pending, and cancelCallTimeout removes it by this exact reference.
     */
    private var callTimeoutRunnable: Runnable? = null

    /** 启动 60s 超时定时器（state 进入 CALLING/RINGING 时调用） */
    private fun scheduleCallTimeout() {
        // Each entry into CALLING or RINGING cancels the old timer and starts a new 60-second
        // window; the runnable rechecks the state when it fires and only ends calls still ringing
        // or dialing.
        cancelCallTimeout()
        val r = Runnable {
            val s = state
            if (s == State.CALLING || s == State.RINGING) {
                Log.w("WebRtcCall", "呼叫/响铃超时(60s)无应答，自动结束 state=$s")
                endCall(reason = "timeout")
            }
        }
        callTimeoutRunnable = r
        uiHandler.postDelayed(r, CALL_RING_TIMEOUT_MS)
    }

    /** 取消超时定时器 */
    private fun cancelCallTimeout() {
        // Removes the pending runnable from uiHandler, so a call that connected or ended never
        // times out afterwards.
        callTimeoutRunnable?.let { uiHandler.removeCallbacks(it) }
        callTimeoutRunnable = null
    }

    /**
     * 是否忙碌（呼叫/响铃/通话中）。
     * CALLING/RINGING 持续超过 75s（60s 超时 + 15s 容差）视为僵尸状态，强制复位并返回 false。
     */
    fun isBusy(): Boolean {
        // IDLE and ENDED are never busy, CONNECTED is always busy however long it lasts, and
        // CALLING or RINGING older than 75 s counts as stale. Example: RINGING since t0 and a
        // check at t0 + 80 s forces a reset and returns false.
        val s = state
        if (s == State.IDLE || s == State.ENDED) return false
        if ((s == State.CALLING || s == State.RINGING) && stateSinceMs > 0 &&
            System.currentTimeMillis() - stateSinceMs > 75_000L) {
            Log.w("WebRtcCall", "检测到僵尸通话状态 state=$s，强制复位")
            forceReset("zombie")
            return false
        }
        return true
    }

    /** 强制复位通话到 IDLE（cleanup + UI 复位） */
    fun forceReset(reason: String = "force") {
        // Resets locally only: no signal goes to the peer and no call record is produced, and
        // uiState jumps to IDLE with no ENDED hold.
        Log.w("WebRtcCall", "forceReset($reason) from state=$state")
        try { cleanup() } catch (e: Exception) {}
        uiState.value = State.IDLE
    }

    /**
     * 挂断/拒绝/取消当前通话，并把通话记录回传 ViewModel。
     *   已接通 → call_end / direction=(发起方?out:in)
     *   发起方且未接通 → call_cancel / direction=out
     *   接收方且未接通 → call_reject / direction=reject
     */
    fun endCall(reason: String = "hangup") {
        // In IDLE, only uiState is brought in line, so a hangup after the call has already ended
        // sends nothing.
        if (state == State.IDLE) {
            if (uiState.value != State.IDLE) uiState.value = State.IDLE
            return
        }
        // Everything needed afterwards is captured before cleanup clears it.
        val wasConnected = (state == State.CONNECTED)
        val dur = callDurationSec
        val peer = lastPeerId
        val wasInitiator = isInitiator
        val vid = isVideoCall
        cleanup()
        // Example: a receiver hanging up before connecting sends call_reject, recorded as
        // direction "reject"; a connected initiator sends call_end, recorded as "out".
        val sig = when {
            wasConnected -> "call_end"
            !wasInitiator -> "call_reject"
            else -> "call_cancel"
        }
        // A peer id of 0 means no peer was ever set, so neither a signal nor a call record is
        // produced.
        if (peer > 0) wsManager?.sendCallSignal(sig, peer)
        val direction = when {
            sig == "call_reject" -> "reject"
            wasInitiator -> "out"
            else -> "in"
        }
        if (peer > 0) onCallRecord?.invoke(peer, direction, dur, wasConnected,
            if (vid) "video" else "audio")
        // cleanup has already released focus; this second call repeats the reset to MODE_NORMAL.
        releaseAudioFocus()
        // 超时原因带到 UI
        val msg = when {
            // Only the ring timeout produces a message, worded by role; a manual hangup gets the
            // 1-second hold without text.
            reason == "timeout" -> if (wasInitiator) "对方无人接听" else "响铃超时，未接来电"
            else -> null
        }
        finishWithReason(msg)
    }

    // ═══ 音频控制 ═══

    fun toggleMute() {
        // Mutes both WebRTC's capture and the system microphone, and forces the communication mode
        // so the system mute applies to the call; cleanup resets both.
        muteOn = !muteOn
        // 1. WebRTC 音频设备模块静音
        try { audioDeviceModule?.setMicrophoneMute(muteOn) } catch (e: Exception) {}
        // 2. 系统 AudioManager 也静音
        try {
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isMicrophoneMute = muteOn
        } catch (e: Exception) {}
    }

    /** 切换免提/听筒（MODE_IN_COMMUNICATION 下切扬声器路由） */
    fun toggleSpeaker() {
        // Forces MODE_IN_COMMUNICATION before routing, then toggles speaker or earpiece; cleanup
        // turns the speaker off.
        speakerOn = !speakerOn
        try {
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isSpeakerphoneOn = speakerOn
        } catch (e: Exception) {}
    }

    /**
     * 权限授权后由 UI 调用，按当前状态重建 PeerConnection：
     * CALLING → 重新 createOffer；RINGING → 重放缓存的远端 offer 并响铃。
     */
    fun retryStartAudio() {
        // Resumes a call that stopped in CALLING or RINGING for lack of permission; any other
        // state is ignored.
        Log.d("WebRtcCall", "retryStartAudio: state=$state lastPeerId=$lastPeerId")
        // 视频通话还需摄像头权限
        if (isVideoCall && !localAudioOnly && state != State.IDLE) {
            if (!checkCameraPermission()) {
                Log.w("WebRtcCall", "retryStartAudio: 等待摄像头权限")
                onVideoPermissionRequired?.invoke(); return
            }
        }
        // 重新开始呼叫/响铃超时计时
        if (state == State.CALLING || state == State.RINGING) {
            // The state does not change here, so the setter would not re-arm the timeout; it is
            // restarted explicitly, giving a full 60 s after the grant.
            scheduleCallTimeout()
        }
        when (state) {
            // CALLING path: build the connection, prepare an unattached camera track, flush
            // buffered ICE, then offer audio only and send it once applied locally.
            State.CALLING -> {
                try {
                    initFactory()
                    ensureTurnLoaded()
                    createPeerConnection()
                } catch (e: Exception) {
                    Log.e("WebRtcCall", "retryStartAudio 初始化失败: ${e.message}", e)
                    errorMessage = "通话初始化失败: ${e.message}"
                    state = State.ENDED
                    uiState.value = State.ENDED
                    return
                }
                // 视频通话：重建本地视频轨 + 重放缓存 ICE
                if (isVideoCall && !localAudioOnly) {
                    addLocalVideoTrack(attachToPc = false)
                }
                flushPendingRemoteIce()

                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
                }
                peerConnection?.createOffer(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {
                        sdp?.let {
                            peerConnection?.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) {}
                                override fun onSetSuccess() { onLocalSdp?.invoke(it) }
                                override fun onCreateFailure(error: String?) {}
                                override fun onSetFailure(error: String?) {
                                    onError?.invoke("retryStartAudio setLocalDescription failed: $error")
                                }
                            }, it)
                        }
                    }
                    override fun onCreateFailure(error: String?) {
                        onError?.invoke("retryStartAudio createOffer failed: $error")
                    }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                }, constraints)
            }
            // RINGING path: build the connection, replay the buffered offer, flush ICE and start
            // ringing; the answer still waits for acceptCall.
            State.RINGING -> {
                try {
                    initFactory()
                    ensureTurnLoaded()
                    createPeerConnection()
                } catch (e: Exception) {
                    Log.e("WebRtcCall", "retryStartAudio(ringing) 初始化失败: ${e.message}", e)
                    errorMessage = "通话初始化失败: ${e.message}"
                    state = State.ENDED
                    uiState.value = State.ENDED
                    return
                }
                // 重放缓存的远端 offer
                pendingRemoteOffer?.let { sdp ->
                    Log.d("WebRtcCall", "retryStartAudio(ringing): 重放缓存的远端 offer")
                    peerConnection?.setRemoteDescription(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription?) {}
                        override fun onSetSuccess() {
                            flushPendingRemoteIce()
                        }
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            onError?.invoke("retryStartAudio ringing setRemote failed: $error")
                        }
                    }, SessionDescription(SessionDescription.Type.fromCanonicalForm(
                        pendingRemoteOfferType.uppercase()), sdp))
                    pendingRemoteOffer = null
                }
                flushPendingRemoteIce()
                startRingtone()
                requestAudioFocus()
            }
            else -> Log.d("WebRtcCall", "retryStartAudio: 非通话状态($state)，忽略")
        }
    }

    // ═══ 来电铃声 + 音频焦点 ═══

    private var ringtonePlayer: MediaPlayer? = null

    /**
     * Stops any previous player first so only one ringtone plays; it loops the system default
     * ringtone with ringtone attributes. Any failure, including a null context, is swallowed and
     * leaves no player.
     */
    fun startRingtone() {
        try {
            stopRingtone()
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(context!!, Settings.System.DEFAULT_RINGTONE_URI)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            ringtonePlayer = mp
        } catch (e: Exception) {}
    }

    private fun stopRingtone() {
        // Stops and releases the player, swallowing errors, and always clears the reference so a
        // new ringtone can start.
        try { ringtonePlayer?.let { it.stop(); it.release() } } catch (e: Exception) {}
        ringtonePlayer = null
    }

    /**
     * Fetches the AudioManager again, switches to communication mode and requests gain focus with
     * a newly built request.
     */
    private fun requestAudioFocus() {
        try {
            audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // 通话模式路由
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
            )
        } catch (e: Exception) {}
    }

    /**
     * Restores MODE_NORMAL and abandons focus with a newly built gain request; errors are
     * swallowed because this also runs inside cleanup.
     */
    private fun releaseAudioFocus() {
        try {
            // 恢复正常路由
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.abandonAudioFocusRequest(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
            )
        } catch (e: Exception) {}
    }

    // ═══ 查询 ═══

    fun currentPeerId(): Int = lastPeerId

    fun isMuted(): Boolean = muteOn

    fun isSpeakerOn(): Boolean = speakerOn
}

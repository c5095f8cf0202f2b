/*
 * Runs a mesh group call in which every remote member gets its own PeerConnection, and all of them
 * share one factory, one EGL context and one local audio track. Outbound actions such as
 * startCall, joinSession, acceptInvite, leaveCall and endCall send JSON signals through the
 * websocket manager and move the call state. Inbound handlers rebuild the member map from server
 * broadcasts and create or negotiate PCs, and each PC's observer fills the remote track maps,
 * promotes the call to CONNECTED and starts an ICE restart when a member drops. Two one-second
 * timers count the call duration and poll getStats, which updates each MemberInfo and the playback
 * volume. init must run first, because most paths return early while context is null; cleanup
 * resets per-call state on the main thread, and destroy also frees the factory-level resources.
 */
package com.pelneza.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.ui.theme.AuthManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 群通话管理器
 *
 * - 多路 PeerConnection mesh 拓扑（语音 8 人 / 视频 4 人上限）
 * - 全局复用同一 PeerConnectionFactory / EglBase
 * - 房主可单独静音 / 解除静音某人
 * - 音频源仅创建一次；视频资源在通话结束时 dispose
 */
object GroupCallManager {

    /**
     * Log tag used for the factory, preheat and cleanup logs; the call-flow logs use the separate
     * tag "GCM".
     */
    private const val TAG = "GroupCallManager"

    // ===== 状态机 =====
    enum class State { IDLE, RINGING, CALLING, CONNECTED, ENDED }

    /**
     * Compose-observable copy of the call phase, written next to state in most transitions; onEnd
     * sets only this to ENDED after cleanup has put state at IDLE, and its delayed reset to IDLE
     * touches only this value.
     */
    val uiState = mutableStateOf(State.IDLE)

    // ===== 当前会话信息 =====
    // 成员上限：语音 8 / 视频 4
    private const val MAX_MEMBERS = 8
    private const val MAX_MEMBERS_VIDEO = 4
    /**
     * doIceRestart counts attempts per member, and once the count passes this value the member is
     * marked "offline" instead of getting another restart.
     */
    private const val MAX_RECONNECT = 3
    private const val GROUP_AUDIO_KBPS = 64
    /**
     * An empty value means no session, and most outbound actions return early on it. It is filled
     * from server broadcasts in onActive and onMemberUpdate, and startCall clears it, so the
     * caller only learns the id from the group_call_active that follows the invite.
     */
    var sessionId: String = ""
    var groupId: Int = 0
    var groupName: String = ""
    /**
     * startCall sets this to true; onActive recomputes it from owner_id and onOwnerChange from
     * new_owner_id. It gates ownerMuteMember, ownerUnmuteMember and the free-mode offer fan-out in
     * onActive.
     */
    var isOwner: Boolean = false
    var ownerName: String = ""
    /**
     * Holds the application context set by init; while it is null, both permission checks return
     * false, startCall does nothing and no factory can be built.
     */
    var context: Context? = null
    var wsManager: ChatWsManager? = null
    /**
     * Set only by toggleSpeaker, so cleanup restores the normal audio mode only in calls where the
     * speaker was toggled.
     */
    private var audioManager: AudioManager? = null

    /** 挂断回调：参数 1=原因（reason 字段）, 2=通话时长(秒) */
    var onGroupCallEnded: ((String, Int) -> Unit)? = null
    /**
     * onEnd fills this with the end text after cleanup has cleared it, so the text remains
     * readable during the ENDED screen until the next cleanup.
     */
    var errorMessage: String? = null

    /** 成员列表 (userId → info)，供 UI 显示状态 */
    data class MemberInfo(
        val userId: Int,
        var name: String,
        var status: String, // 如 "active"
        var speaking: Boolean = false,
        var avatar: String = "",
        var mutedByOwner: Boolean = false,
        var busy: Boolean = false,
        /** 网络质量（来自 WebRTC getStats）：0=差 1=中 2=好 */
        var networkQuality: Int = 2,
        /** audioLevel 0~1 */
        var audioLevel: Float = 0f,
        /** RTT 毫秒 */
        var rttMs: Int = 0,
        /** 丢包率百分比 0~100 */
        var lossPct: Float = 0f,
        /** 连接状态：connecting / connected / offline（重连失败） */
        var connectionState: String = "connected",
    )
    /**
     * onActive and onMemberUpdate rebuild this map from each broadcast. The MemberInfo fields are
     * plain vars that pollStats changes from the stats timer thread and the PC observers change
     * from WebRTC callbacks; they are not Compose state.
     */
    val members: MutableMap<Int, MemberInfo> = ConcurrentHashMap()

    // ===== 通话计时 =====
    var callDurationSec = 0
    private var callTimer: Timer? = null
    /**
     * The default forwards every gathered local candidate to the server as group_call_ice for that
     * remote uid, with a null sdpMid sent as an empty string. It runs from the PC observer, so
     * each candidate is sent as soon as WebRTC reports it.
     */
    internal var onLocalIceCandidate: ((Int, IceCandidate) -> Unit)? = { uid, c ->
        wsManager?.sendGroupCallSignal("group_call_ice", sessionId, uid, mapOf("sdpMid" to (c.sdpMid ?: ""), "sdpMLineIndex" to c.sdpMLineIndex, "candidate" to c.sdp))
    }
    /**
     * Picks the signal name from the SDP type: an OFFER becomes group_call_offer and anything else
     * becomes group_call_answer. Both onOffer and createOffer call it only after
     * setLocalDescription succeeds.
     */
    internal var onLocalSdp: ((Int, SessionDescription) -> Unit)? = { uid, sdp ->
        wsManager?.sendGroupCallSignal(if (sdp.type == SessionDescription.Type.OFFER) "group_call_offer" else "group_call_answer", sessionId, uid, mapOf("sdp" to sdp.description))
    }
    /**
     * Runs pollStats every second while a call is started, joined or accepted; cleanup cancels it.
     */
    private var statsTimer: Timer? = null

    // ===== 挂断后冻结的最终时长（ENDED 态 UI 读取，避免 cleanup 清零后再读到 0）=====
    var lastDurationSec = 0
        /**
         * Only onEnd writes this, after cleanup has zeroed callDurationSec, so the ENDED screen
         * reads the final length.
         */
        private set
    /**
     * One-shot replay stored by startCall, joinSession, acceptInvite or enableCameraInCall when
     * the camera permission is missing. retryAfterCameraPermission consumes it, and cleanup and
     * clearPendingVideoAction drop it.
     */
    @Volatile private var pendingVideoAction: (() -> Unit)? = null

    // ===== WebRTC 工厂和本地音视频轨道 =====
    // EGL 上下文与 PeerConnectionFactory 全局复用，cleanup 只销毁 PC 不销毁 EglBase。
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Created by whichever of initFactory or ensureLocalVideoTrack runs first, and released only
     * in destroy, so renderers, the capture surface and the codecs all share one GL context across
     * calls.
     */
    private var factoryEglBase: EglBase? = null

    /** UI 层 SurfaceViewRenderer.init 需要的 EGL 上下文（与工厂共用，确保纹理共享） */
    val rendererEglContext: EglBase.Context? get() = factoryEglBase?.eglBaseContext
    // 音频源仅创建一次，复用到所有成员
    private var localAudioTrack: AudioTrack? = null
    /**
     * The source behind localAudioTrack; both are created together in initFactory and disposed
     * together in destroy.
     */
    private var localAudioSource: AudioSource? = null

    // ===== 视频通话 =====
    /** 用户是否选择摄像头通话（vs 语音）。仅标记会话模式，见 ensureLocalVideoTrack。 */
    @Volatile var isVideoCall = false
    /** 本端仅音频加入：不建本地视频轨，仍接收远端音视频。 */
    @Volatile var localAudioOnly = false
    /**
     * Set only by ensureLocalVideoTrack and cleared by releaseVideo; a non-null value also means
     * the capturer is running.
     */
    var localVideoTrack: VideoTrack? = null
        private set
    /**
     * Capture resources owned by this object from ensureLocalVideoTrack until releaseVideo
     * disposes them.
     */
    private var localVideoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSurfaceHelper: SurfaceTextureHelper? = null
    /** 远端视频就绪标记 uid → MutableState（供 UI 刷新视频格子） */
    val remoteVideoReady: MutableMap<Int, MutableState<Boolean>> = ConcurrentHashMap()
    /** 本地视频预览就绪标记 */
    val localVideoReady = mutableStateOf(false)
    /** 当前是否前置摄像头（供 UI 显示） */
    val frontCameraState = mutableStateOf(true)
    /** 摄像头开关 */
    @Volatile var cameraOn = true
    /** 远端视频 VideoTrack 映射 uid→track（无需响应式，render 时再读最新值） */
    internal val remoteVideoTracks: MutableMap<Int, VideoTrack> = ConcurrentHashMap()
    /** 前后摄标记（自行维护） */
    internal var isFrontCamera = true
    /** 当前设备是否有不止一个摄像头 */
    @Volatile var hasMultipleCameras = false
    /** RTCPeerConnection 映射: uid → PC */
    private val peerConnections: MutableMap<Int, PeerConnection> = ConcurrentHashMap()
    /** 每个成员的重连尝试次数 */
    internal val reconnectAttempts: MutableMap<Int, Int> = ConcurrentHashMap()
    /** 远端音频轨映射: uid → AudioTrack（供房主静音用） */
    internal val remoteTracks: MutableMap<Int, AudioTrack> = ConcurrentHashMap()
    /** 本地单独屏蔽的远端 uid 集合 */
    internal val locallyBlocked: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** 各远端成员当前播放音量 uid → volume */
    private val currentVolumes: MutableMap<Int, Float> = ConcurrentHashMap()

    // ===== 状态 =====
    var muteOn = false
    var speakerOn = false
    /**
     * Call phase read by the PC observers and reconnection logic; IDLE stops tryReconnectMember
     * and makes onMemberUpdate ignore late broadcasts.
     */
    @Volatile var state: State = State.IDLE; internal set

    /** 静态 STUN 服务器 */
    private val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:media.example:3478").createIceServer(),
        PeerConnection.IceServer.builder("stun:media6.example:3478").createIceServer(),
    )
    /** 当前生效的 ICE 服务器列表（拉到 TURN 凭证后替换） */
    @Volatile private var iceServerList: List<PeerConnection.IceServer> = iceServers

    /** 注入上下文和 WS 管理器 */
    fun init(context: Context, ws: ChatWsManager) {
        // Keeping the application context means this process-wide object does not retain an
        // Activity.
        this.context = context.applicationContext
        wsManager = ws
        // 首次 init 即在低优先级后台线程预热工厂与 TURN 凭证
        if (!preheatStarted) {
            preheatStarted = true
            // Building the factory and waiting up to 3 s for TURN happen off the caller's thread.
            // A failed build is only logged, and createPeerConnection retries it later through
            // ensureFactory; a failed TURN fetch leaves the STUN list in place.
            Thread {
                try {
                    initFactory()
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "preheat factory failed: ${e.message}")
                }
                try {
                    ensureTurnLoaded()
                } catch (_: Exception) {}
            }.apply { name = "gcm-preheat"; priority = Thread.MIN_PRIORITY }.start()
        }
    }
    /**
     * Read and written only by init; destroy does not reset it, so after destroy the factory is
     * rebuilt lazily by ensureFactory rather than by a new preheat.
     */
    @Volatile private var preheatStarted = false

    // ========== 发起群通话 ==========
    /**
     * 发起群通话：只发 invite 信令，不创建 PeerConnection。
     * 视频通话（isVideo=true）：先建本地视频轨道。
     */
    fun startCall(gid: Int, gName: String, mode: String, targetUids: List<Int>, isVideo: Boolean = false) {
        // Without init there is nothing to send through and no way to check permissions, so the
        // call never starts.
        if (context == null) return
        // The microphone is required for every group call. No replay is stored for it, so the UI
        // has to call startCall again after the grant.
        if (!checkMicPermission()) { onPermissionRequired?.invoke(); return }
        if (isVideo) {
            // The closure captures the same arguments, so a later grant replays exactly this call,
            // including the targets and the mode.
            if (!checkCameraPermission()) {
                // 请求摄像头；授权后由 retryAfterCameraPermission 重放同一入口
                pendingVideoAction = { startCall(gid, gName, mode, targetUids, isVideo) }
                onVideoPermissionRequired?.invoke()
                return
            }
        }
        // The caller becomes owner locally at once; onActive later confirms or overrides this from
        // owner_id.
        groupId = gid
        groupName = gName
        isOwner = true
        isVideoCall = isVideo
        localAudioOnly = false
        cameraOn = true
        state = State.CALLING
        uiState.value = State.CALLING
        // Until the server's group_call_active supplies the id, owner mute, invite and join calls
        // return early.
        sessionId = ""

        // 按当前静音状态启用本地麦克风轨
        localAudioTrack?.setEnabled(!muteOn)
        // 视频通话提前建视频轨道（包含预览 Surface）
        if (isVideo) ensureLocalVideoTrack()

        // 发 invite 信令
        val json = JSONObject()
            .put("type", "group_call_invite")
            .put("group_id", gid)
            .put("mode", mode)
            .put("call_type", if (isVideo) "video" else "audio")
        // target_uids lists the invitees; onActive on each client checks its own id against the
        // array echoed by the server.
        val arr = JSONArray()
        for (uid in targetUids) arr.put(uid)
        json.put("target_uids", arr)
        // No PeerConnection is created here; PCs appear when the active broadcast or member
        // updates arrive.
        wsManager?.sendRawJson(json)
        // Both timers start at invite time, so the duration also counts the time spent waiting for
        // answers.
        startTimer()
        startStatsTimer()
    }

    /**
     * Called from onMemberUpdate with uid and display name, for the UI to announce joins and
     * leaves; neither is called for this client itself joining.
     */
    var onMemberJoined: ((Int, String) -> Unit)? = null
    var onMemberLeft: ((Int, String) -> Unit)? = null

    /** 缺少麦克风权限回调（UI 层收到后弹窗请求） */
    var onPermissionRequired: (() -> Unit)? = null
    /** 摄像头权限缺失回调 */
    var onVideoPermissionRequired: (() -> Unit)? = null

    /**
     * Returns false when init has not run, which callers treat the same as a denied permission.
     */
    fun checkMicPermission(): Boolean {
        val ctx = context ?: return false
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    fun checkCameraPermission(): Boolean {
        val ctx = context ?: return false
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 摄像头权限授予后由 UI 调用：重放挂起的视频相关动作（只重放一次）。
     */
    fun retryAfterCameraPermission() {
        // The action is cleared before it runs, so a replay that again finds the permission
        // missing can store a new action without losing it.
        val act = pendingVideoAction ?: return
        pendingVideoAction = null
        android.util.Log.i("GCM", "摄像头权限已授予，重放群视频动作")
        act()
    }

    /**
     * After this, a later camera grant replays nothing.
     */
    fun clearPendingVideoAction() {
        pendingVideoAction = null
    }

    // ========== 视频轨道 ==========

    /** 创建本地视频采集、视频源与轨道；已存在则直接返回。 */
    private fun ensureLocalVideoTrack() {
        // Audio calls and audio-only participation never build a camera track, and an existing
        // track is reused as is.
        if (!isVideoCall) return
        if (localAudioOnly) return
        if (localVideoTrack != null) return
        val ctx = context ?: return
        if (!checkCameraPermission()) {
            android.util.Log.w("GCM", "ensureLocalVideoTrack: 无摄像头权限，待授权后重试")
            return
        }
        // Returns silently if the factory could not be built; the call then continues with audio
        // only.
        val factory = ensureFactory() ?: return
        try {
            // The capture surface must use the factory's EGL context so the encoder can read the
            // camera textures.
            val eglBase = factoryEglBase ?: EglBase.create().also { factoryEglBase = it }
            val enumerator = Camera2Enumerator(ctx)
            val deviceNames = enumerator.getDeviceNames()
            // switchCamera checks this and ignores requests on single-camera devices.
            hasMultipleCameras = deviceNames.size > 1
            // 默认前置，失败 fallback 第一个
            val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: deviceNames.firstOrNull()
            // The front-facing camera is chosen first and any camera is the fallback; with no
            // camera at all the call continues without video.
            if (deviceName == null) {
                android.util.Log.w("GCM", "ensureLocalVideoTrack: 无摄像头")
                return
            }
            val formats = enumerator.getSupportedFormats(deviceName)
            // 选最高分辨率
            val fmt = formats?.maxByOrNull { it.width * it.height }
            // The largest width×height wins, e.g. 1920×1080 (2,073,600 pixels) over 1280×720
            // (921,600); without any listed format no track is made.
            if (fmt == null) return
            val surfHelper = SurfaceTextureHelper.create("GroupCamThread", eglBase.getEglBaseContext())
            // The null third argument means no camera events handler is registered.
            val cap = Camera2Capturer(ctx, deviceName, null)
            // false marks the source as camera capture rather than screencast.
            val source = factory.createVideoSource(false)
            cap.initialize(surfHelper, ctx, source.capturerObserver)
            // Capture uses the chosen size at 30 fps.
            cap.startCapture(fmt.width, fmt.height, 30)
            // The track starts enabled only if cameraOn is true, so a camera the user switched off
            // stays off after the track is rebuilt.
            val track = factory.createVideoTrack("group_video0", source).apply { setEnabled(cameraOn) }
            // These fields are assigned only after every creation step above has returned.
            videoSurfaceHelper = surfHelper
            videoCapturer = cap
            localVideoSource = source
            localVideoTrack = track
            isFrontCamera = enumerator.isFrontFacing(deviceName)
            frontCameraState.value = isFrontCamera
            // 把视频轨加到已有的各 PeerConnection
            for ((_, pc) in peerConnections) {
                runCatching { pc.addTrack(track, emptyList()) }
            }
            // Tells the UI it can bind the local preview renderer.
            localVideoReady.value = true
            android.util.Log.i("GCM", "本地视频轨就绪 $deviceName ${fmt.width}x${fmt.height} front=$isFrontCamera multi=$hasMultipleCameras")
        } catch (e: Exception) {
            android.util.Log.e("GCM", "ensureLocalVideoTrack 失败: ${e.message}", e)
        }
    }

    /** 取指定远端 uid 的 VideoTrack（CallScreen 按 uid 渲染） */
    fun getRemoteVideoTrack(uid: Int): VideoTrack? = remoteVideoTracks[uid]

    /** 切换前后摄像头（仅 Camera2Capturer 支持） */
    fun switchCamera() {
        // Only possible once ensureLocalVideoTrack has created a capturer.
        val cap = videoCapturer
        if (cap == null) {
            android.util.Log.w("GCM", "switchCamera: 当前无摄像头采集器")
            return
        }
        if (!hasMultipleCameras) {
            // 单摄设备：忽略调用
            return
        }
        try {
            // The switch happens asynchronously, and the front-camera flags change only in the
            // success callback, on the camera thread.
            cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(newIsFront: Boolean) {
                    isFrontCamera = newIsFront
                    frontCameraState.value = newIsFront
                }
                override fun onCameraSwitchError(err: String?) {
                    android.util.Log.w("GCM", "switchCamera async failed: $err")
                }
            })
        } catch (e: Exception) {
            android.util.Log.e("GCM", "switchCamera 异常: ${e.message}")
        }
    }

    /** 开关摄像头（仅切 track.setEnabled，不销毁采集器）；尚无本地视频轨时改为开启摄像头 */
    fun toggleCamera() {
        // When there is no camera track yet, for example in an audio-only join, the toggle means
        // turning the camera on, which needs a track and renegotiation.
        if (localAudioOnly || localVideoTrack == null) {
            enableCameraInCall()
            return
        }
        // Disabling the track stops sending frames but keeps the capturer running, so switching
        // the camera back on is instant.
        cameraOn = !cameraOn
        localVideoTrack?.setEnabled(cameraOn)
        android.util.Log.i("GCM", "toggleCamera on=$cameraOn")
    }

    /**
     * 通话中开启摄像头（仅音频 → 视频）：
     * 建本地视频轨道并向所有对端重新协商。
     * 摄像头权限缺失 → 调 onVideoPermissionRequired 请求授权。
     */
    fun enableCameraInCall() {
        // Needs the session to be a video call; for audio calls offers do not ask to receive
        // video.
        if (!isVideoCall) return   // 纯音频通话不支持开启视频
        android.util.Log.i("GCM", "enableCameraInCall: 开启本地视频并重协商")
        // These flags change before the permission check, so a missing permission leaves them set
        // for the replay.
        localAudioOnly = false
        cameraOn = true
        if (!checkCameraPermission()) {
            // 权限缺失 → 请求授权，授权后由 retryAfterCameraPermission 重放
            pendingVideoAction = { enableCameraInCall() }
            onVideoPermissionRequired?.invoke()
            return
        }
        ensureLocalVideoTrack()
        // 向所有成员重新协商
        for (uid in peerConnections.keys.toList()) {
            runCatching { createOffer(uid) }
        }
    }

    /** 释放本地视频资源（cleanup 里调） */
    private fun releaseVideo() {
        // Each release step is wrapped on its own so one failure does not skip the others; the
        // order is capture stop, capturer, track, source, then the capture surface.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { localVideoTrack?.dispose() } catch (_: Exception) {}
        localVideoTrack = null
        try { localVideoSource?.dispose() } catch (_: Exception) {}
        localVideoSource = null
        try { videoSurfaceHelper?.dispose() } catch (_: Exception) {}
        videoSurfaceHelper = null
        // Remote video references are dropped as well, so the audio-only paths in joinSession and
        // acceptInvite also clear any remote video already received.
        remoteVideoTracks.clear()
        remoteVideoReady.clear()
        localVideoReady.value = false
        frontCameraState.value = true
        isFrontCamera = true
        // The camera flags go back to their defaults for the next call.
        cameraOn = true
    }

    /** 切换听筒/扬声器 */
    fun toggleSpeaker() {
        // The AudioManager is kept so cleanup can restore MODE_NORMAL.
        val ctx = context ?: return
        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        this.audioManager = audioManager
        speakerOn = !speakerOn
        // The communication mode is set on every toggle so the speaker routing applies to call
        // audio; cleanup restores the normal mode.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.setSpeakerphoneOn(speakerOn)
    }

    /** 切换本端麦克风 */
    fun toggleMute() {
        // muteOn flips even before the local track exists; startCall, joinSession and acceptInvite
        // apply it to the track later.
        muteOn = !muteOn
        // An owner mute keeps the microphone off whatever the user's own choice.
        localAudioTrack?.setEnabled(!muteOn && members[AuthManager.chatUserId]?.mutedByOwner != true)
    }

    /** 摄像头是否开启 */
    val isCameraOn: Boolean get() = cameraOn && !localAudioOnly && localVideoTrack != null

    /**
     * Read-only views of muteOn and speakerOn for the UI.
     */
    val isMuted: Boolean get() = muteOn

    val isSpeakerOn: Boolean get() = speakerOn

    // ========== 房主静音 / 解除静音 ==========

    /** 成员上限：视频 4，语音 8 */
    val maxMembers: Int get() = if (isVideoCall) MAX_MEMBERS_VIDEO else MAX_MEMBERS

    /**
     * Only the current owner with a known session can mute; the local flag changes at once, and
     * the server broadcast then reaches every client's onMutedByOwner.
     */
    fun ownerMuteMember(targetUid: Int) {
        if (!isOwner || sessionId.isEmpty()) return
        // The target uid carries the intent and the payload is empty.
        wsManager?.sendGroupCallSignal("group_call_mute", sessionId, targetUid, emptyMap())
        members[targetUid]?.mutedByOwner = true
    }

    /**
     * Mirror of ownerMuteMember with the unmute signal and the flag cleared.
     */
    fun ownerUnmuteMember(targetUid: Int) {
        if (!isOwner || sessionId.isEmpty()) return
        wsManager?.sendGroupCallSignal("group_call_unmute", sessionId, targetUid, emptyMap())
        members[targetUid]?.mutedByOwner = false
    }

    /** 收到房主禁言 / 解除禁言：按 muted_uids 同步成员标记并启停对应音频轨 */
    fun onMutedByOwner(msg: JSONObject, muted: Boolean) {
        // Handles both mute and unmute broadcasts, with the muted_uids list treated as the full
        // current set.
        val myId = AuthManager.chatUserId
        val mutedUids = LinkedHashSet<Int>()
        // A full list wins; without one, a mute falls back to the single to_uid, and an unmute
        // leaves the set empty, which unmutes everyone. Example: muted_uids [5, 7] flags members 5
        // and 7 and clears the flag on all others.
        val arr = msg.optJSONArray("muted_uids")
        if (arr != null) {
            for (i in 0 until arr.length()) mutedUids.add(arr.optInt(i))
        } else if (muted) {
            mutedUids.add(msg.optInt("to_uid"))
        }
        android.util.Log.i("GCM", "onMutedByOwner muted=$muted muted_uids=$mutedUids")
        // Every member's flag is overwritten, so the list replaces rather than adds to earlier
        // mutes.
        for ((uid, m) in members) m.mutedByOwner = mutedUids.contains(uid)
        // 被禁言成员：禁用其远端音频轨；尚未记录音频轨时从 PC 的 receivers 中找
        for (uid in mutedUids) {
            // remoteTracks is filled by onAddTrack; if that has not happened yet, the audio
            // receivers on the PC are disabled directly.
            val track = remoteTracks[uid]
            if (track != null) {
                runCatching { track.setEnabled(false) }
                continue
            }
            runCatching {
                peerConnections[uid]?.receivers?.forEach { (it.track() as? AudioTrack)?.setEnabled(false) }
            }
        }
        // 未被禁言且未被本地屏蔽的成员：恢复播放
        for (uid in members.keys) {
            // Members that this client blocked locally stay silent even when the owner unmutes
            // them; only tracks already recorded in remoteTracks are re-enabled here.
            if (!mutedUids.contains(uid) && !locallyBlocked.contains(uid)) {
                remoteTracks[uid]?.let { track -> runCatching { track.setEnabled(true) } }
            }
        }
        // If this client is in the list its microphone goes off whatever muteOn says; otherwise
        // its own mute choice applies again.
        if (mutedUids.contains(myId)) {
            runCatching { localAudioTrack?.setEnabled(false) }
        } else {
            runCatching { localAudioTrack?.setEnabled(!muteOn) }
        }
    }

    /** 本地屏蔽 / 取消屏蔽某成员的声音；返回切换后是否屏蔽 */
    fun toggleLocalBlock(targetUid: Int): Boolean {
        // The local user cannot block themselves, and the call reports "not blocked".
        if (targetUid == AuthManager.chatUserId) return false
        val blocked: Boolean
        // The membership in locallyBlocked flips, and the return value reports the new state.
        if (locallyBlocked.contains(targetUid)) {
            locallyBlocked.remove(targetUid)
            blocked = false
        } else {
            locallyBlocked.add(targetUid)
            blocked = true
        }
        // This uses the same two paths as the owner mute: the recorded track if present, else
        // every audio receiver on that PC.
        val track = remoteTracks[targetUid]
        if (track != null) {
            runCatching { track.setEnabled(!blocked) }
        } else {
            runCatching {
                peerConnections[targetUid]?.receivers?.forEach { (it.track() as? AudioTrack)?.setEnabled(!blocked) }
            }
        }
        android.util.Log.i("GCM", "toggleLocalBlock uid=$targetUid blocked=$blocked")
        return blocked
    }

    /**
     * Lets the UI show the local block state without toggling it.
     */
    fun isLocallyBlocked(targetUid: Int): Boolean = locallyBlocked.contains(targetUid)

    // ========== 加入已有群通话 ==========

    fun joinSession(audioOnly: Boolean = false) {
        // Needs a session id from a prior onActive or onMemberUpdate.
        if (sessionId.isEmpty()) return
        localAudioOnly = audioOnly
        // A video join without camera permission stops here and replays the same audio-only choice
        // after the grant.
        if (isVideoCall && !localAudioOnly && !checkCameraPermission()) {
            pendingVideoAction = { joinSession(audioOnly) }
            onVideoPermissionRequired?.invoke()
            return
        }
        // For a video join the local track is built before the PCs are dropped, so it is ready for
        // the PCs created next.
        if (isVideoCall) ensureLocalVideoTrack()

        // 关闭已有 PC
        for (pc in peerConnections.values) runCatching { pc.dispose() }
        // Every existing PC is dropped, including one pre-built while ringing. After the join
        // signal, the next member update makes each other active member create a PC and offer to
        // this client, and onOffer builds the matching PC here.
        peerConnections.clear()
        // 仅音频加入：响铃时建的预览轨不再采集，也不挂到新 PC
        if (localAudioOnly && localVideoTrack != null) releaseVideo()

        // The join request is sent without any SDP; all negotiation follows from the other
        // members' offers.
        wsManager?.sendRawJson(org.json.JSONObject()
            .put("type", "group_call_join")
            .put("session_id", sessionId))
        // CONNECTED follows only when the first PC's ICE reaches connected or completed.
        state = State.CALLING
        uiState.value = State.CALLING
        // The local microphone follows the user's own mute choice on joining.
        localAudioTrack?.setEnabled(!muteOn)
        // The timers restart without zeroing callDurationSec; only cleanup resets it.
        startTimer()
        startStatsTimer()
    }

    /** 邀请更多群成员加入当前通话 */
    fun inviteMembers(uids: List<Int>) {
        // Needs an active session and at least one uid; the group id goes along with the session
        // id.
        if (sessionId.isEmpty() || uids.isEmpty()) return
        val json = org.json.JSONObject()
            .put("type", "group_call_invite_members")
            .put("session_id", sessionId)
            .put("group_id", groupId)
        val arr = org.json.JSONArray()
        for (u in uids) arr.put(u)
        json.put("target_uids", arr)
        wsManager?.sendRawJson(json)
        android.util.Log.i("GCM", "inviteMembers uids=$uids sid=$sessionId")
    }

    // ========== 接受 / 拒绝 ==========

    fun acceptInvite(audioOnly: Boolean = false) {
        // Applies only after onActive has set the session id while ringing.
        if (sessionId.isEmpty()) return
        localAudioOnly = audioOnly
        // 视频通话需摄像头权限，缺失时先请求，授权后重放
        if (isVideoCall && !localAudioOnly && !checkCameraPermission()) {
            pendingVideoAction = { acceptInvite(audioOnly) }
            onVideoPermissionRequired?.invoke()
            return
        }
        if (isVideoCall) ensureLocalVideoTrack()   // 建本地视频轨
        // 仅音频接听：响铃时建的预览轨已挂在预建 PC 上，关掉二者；对端的 offer 另建不带视频的 PC
        if (localAudioOnly && localVideoTrack != null) {
            // The PC pre-built in onActive already carries the preview track, so audio-only
            // answering drops it; a later offer from the owner gets a fresh PC without video
            // through onOffer.
            for (pc in peerConnections.values) runCatching { pc.dispose() }
            peerConnections.clear()
            releaseVideo()
        }
        // No offer starts from here; the answering side waits for incoming offers.
        wsManager?.sendRawJson(JSONObject()
            .put("type", "group_call_accept")
            .put("session_id", sessionId))
        // The state goes back to CALLING until ICE on some PC connects.
        state = State.CALLING
        uiState.value = State.CALLING
        // The user's own mute choice applies again, even if the preheat created the track in
        // another state.
        localAudioTrack?.setEnabled(!muteOn)
        startTimer()
        startStatsTimer()
    }

    /**
     * Refusing an invite needs the session id; the local state is reset right away.
     */
    fun rejectInvite() {
        if (sessionId.isEmpty()) return
        wsManager?.sendRawJson(JSONObject()
            .put("type", "group_call_reject")
            .put("session_id", sessionId))
        // 直接 cleanup，不等服务器广播
        cleanup()
    }

    // ========== 离开 / 结束 ==========

    fun leaveCall() {
        // The id is copied first because cleanup clears sessionId, and both the signal and the
        // card removal need it.
        val sid = sessionId
        // Without a session no signal is sent, but the local state is still cleaned up.
        if (sid.isNotEmpty()) wsManager?.sendRawJson(JSONObject()
            .put("type", "group_call_leave")
            .put("session_id", sid))
        // 直接 cleanup，不等服务器广播
        cleanup()
        // 立即删除本地的群通话卡片
        removeLocalCard(sid)
    }

    /**
     * Same flow as leaveCall but sends group_call_end.
     */
    fun endCall() {
        val sid = sessionId
        if (sid.isNotEmpty()) wsManager?.sendRawJson(JSONObject()
            .put("type", "group_call_end")
            .put("session_id", sid))
        // 直接 cleanup，不等服务器广播
        cleanup()
        // 立即删除本地的群通话卡片
        removeLocalCard(sid)
    }

    // ========== 入站：收到 group_call_active ==========

    /**
     * 收到 group_call_active：
     * 1) 被邀请者：预建对房主的 PC，进入 RINGING 等待用户决策
     * 2) 房主且 mode=free：向其他活跃成员建 PC 并发 offer
     */
    fun onActive(msg: JSONObject) {
        // The session id of the broadcast, compared with the current one before anything is
        // changed.
        val sid = msg.optString("session_id")
        // 多会话互斥：已在别的通话（单聊或另一个群）中 → 忽略本次 active 广播
        if ((sessionId.isNotEmpty() && sessionId != sid)
            || WebRtcCallManager.isBusy()
        ) {
            // A broadcast for another session, or one that arrives while the one-to-one call
            // manager reports busy, changes nothing here.
            android.util.Log.i("GCM", "onActive ignore (in other call) sid=$sid")
            return
        }
        // From here on, this broadcast's session becomes the current one.
        sessionId = sid
        val mode = msg.optString("mode")
        // 把 call_type 应用到本地会话状态
        val ct = msg.optString("call_type", ""); if (ct.isNotEmpty()) isVideoCall = (ct == "video")
        groupId = msg.optInt("group_id")
        // A missing group_name keeps the current name.
        groupName = msg.optString("group_name", groupName)
        // 从 owner_id 确定是否是房主
        val ownerId = msg.optInt("owner_id")
        // Ownership comes from the broadcast, not from who called startCall.
        isOwner = (ownerId == AuthManager.chatUserId)

        android.util.Log.i("GCM", "onActive sid=$sessionId mode=$mode owner=$ownerId myId=${AuthManager.chatUserId} isOwner=$isOwner members=${msg.optJSONArray("members")?.length()}")

        // 本端是否在 target_uids 中
        val targetUids = msg.optJSONArray("target_uids")
        // This client counts as invited only if its own id appears in target_uids.
        val isInvited = targetUids != null && (0 until targetUids.length()).any { targetUids.getInt(it) == AuthManager.chatUserId }
        val myId = AuthManager.chatUserId

        // busy_uids：本次通话中忙线 / 拒绝的用户
        val busyUids = LinkedHashSet<Int>()
        // Users the server reports as busy or refusing are shown with busy set.
        msg.optJSONArray("busy_uids")?.let { arr ->
            for (i in 0 until arr.length()) busyUids.add(arr.getInt(i))
        }

        // The member map is rebuilt from this broadcast; members not listed disappear, and
        // mutedByOwner starts false because this message's muted_uids are not read here.
        members.clear()
        val arr = msg.optJSONArray("members")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                val uid = m.optInt("user_id")
                members[uid] = MemberInfo(
                    userId = uid,
                    name = m.optString("name"),
                    status = m.optString("status", "active"),
                    avatar = m.optString("avatar", ""),
                    // 忙线用户标 busy
                    busy = busyUids.contains(m.optInt("user_id")),
                )
            }
        }
        // Empty when the owner is not in the members array.
        ownerName = members[ownerId]?.name ?: ""

        // 被邀请者（非房主且在 target_uids 中）：预建对房主的 PC，以便接听前到达的 offer 也能处理
        if (!isOwner && isInvited) {
            // Pre-building lets an owner offer that arrives before the user answers still be
            // applied by onOffer; if creation fails the ringing goes on and onOffer tries again.
            if (peerConnections[ownerId] == null) {
                try {
                    android.util.Log.i("GCM", "onActive invitee: pre-create PC for owner $ownerId")
                    createPeerConnection(ownerId)
                    android.util.Log.i("GCM", "onActive invitee: PC ready for owner $ownerId")
                } catch (e: Throwable) {
                    android.util.Log.e("GCM", "onActive invitee pre-createPC fail: ${e.message}", e)
                }
            }
            // 视频被邀请者：预建本地视频轨（预览）
            if (isVideoCall) ensureLocalVideoTrack()

            // Only invitees ring; a client that is neither owner nor invited takes the session id
            // and members without changing state.
            state = State.RINGING
            uiState.value = State.RINGING
        }
        // 房主在 free 模式下：向其他活跃成员建 PC 并发 offer
        if (isOwner && mode == "free") {
            // In free mode the owner offers to each active member other than itself that has no PC
            // yet. For example, with members 1 (owner, active), 2 (active) and 3 (any other
            // status), only 2 gets an offer.
            val others = members.values.filter { it.status == "active" && it.userId != myId }
            android.util.Log.i("GCM", "onActive owner free: actives=${others.map { it.userId }}")
            for (m in others) {
                if (peerConnections[m.userId] == null) {
                    android.util.Log.i("GCM", "onActive createPC+offer -> ${m.userId}")
                    try {
                        createPeerConnection(m.userId)
                        createOffer(m.userId)
                    } catch (e: Exception) {
                        android.util.Log.e("GCM", "onActive offer fail: ${e.message}", e)
                    }
                }
            }
        }
    }

    // ========== 入站：收到 group_call_members_update ==========

    fun onMemberUpdate(msg: JSONObject) {
        // 已离开 / 已拒绝（IDLE）：离开后服务器仍会发来本次的成员更新，不再取回 sessionId，否则下次来电被当作"在别的通话中"
        if (state == State.IDLE) return
        // The session id comes from the message with no check against the current one.
        sessionId = msg.optString("session_id")
        // 同步 call_type
        val ct = msg.optString("call_type", ""); if (ct.isNotEmpty()) isVideoCall = (ct == "video")
        // 解析房主禁言名单 muted_uids
        val newMuted = LinkedHashSet<Int>()
        // muted_uids from this update decides each member's flag in the rebuilt map.
        msg.optJSONArray("muted_uids")?.let { arr ->
            for (i in 0 until arr.length()) newMuted.add(arr.optInt(i))
        }
        // 新成员加入检测：记录旧 active 集合
        val oldActive = members.values.filter { it.status == "active" }.map { it.userId }.toSet()
        // oldActive, taken before the rebuild, is the basis for detecting joins and leaves.
        android.util.Log.i("GCM", "onMemberUpdate sid=${sessionId} joined_uid=${msg.optInt("joined_uid", 0)} myId=${AuthManager.chatUserId} oldActive=$oldActive")
        // 更新 members 列表（覆盖式）
        members.clear()
        // The rebuild replaces the whole map; busy flags from onActive are not carried over.
        val arr = msg.optJSONArray("members")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                val uid = m.optInt("user_id")
                members[uid] = MemberInfo(
                    userId = uid,
                    name = m.optString("name"),
                    status = m.optString("status", "active"),
                    avatar = m.optString("avatar", ""),
                    mutedByOwner = newMuted.contains(uid),
                )
            }
        }
        // 房主禁言的成员：禁用其远端音频轨（不 dispose）
        if (newMuted.isNotEmpty()) {
            // Newly muted members' tracks are disabled, not disposed; members missing from the
            // list are not re-enabled here.
            for (uid in newMuted) remoteTracks[uid]?.runCatching { setEnabled(false) }
        }

        // newActive is compared against oldActive to find joins and leaves.
        val newActive = members.values.filter { it.status == "active" }.map { it.userId }.toSet()
        // joined_uid：新加入成员的 uid
        val joinedUid = msg.optInt("joined_uid", 0)
        val isJoinedSelf = (joinedUid == AuthManager.chatUserId)
        // Example: with old active {1, 2}, new active {1, 2, 4}, joined_uid 4 and myId 1, this
        // client builds a PC and offers to 4; client 4 sees isJoinedSelf and creates nothing,
        // waiting for the offers.
        val joined = newActive - oldActive
        android.util.Log.i("GCM", "onMemberUpdate newActive=$newActive joined=$joined isNewJoiner=$isJoinedSelf")
        if (joined.isNotEmpty()) {
            // Offers go only to the uid named in joined_uid; a joined set with joined_uid 0 sends
            // no offer.
            if (!isJoinedSelf && joinedUid != 0 && joinedUid != AuthManager.chatUserId) {
                // 新加入者不是自己：主动创建对其的 PC 并发 offer
                if (peerConnections[joinedUid] == null) {
                    android.util.Log.i("GCM", "onMemberUpdate createPC+offer -> $joinedUid")
                    try { createPeerConnection(joinedUid); createOffer(joinedUid) } catch (e: Exception) {
                        android.util.Log.e("GCM", "onMemberUpdate offer fail: ${e.message}", e)
                    }
                }
            }
            // Every newly active uid other than this client is reported to the UI.
            for (uid in joined) {
                if (uid != AuthManager.chatUserId) {
                    onMemberJoined?.invoke(uid, members[uid]?.name ?: "")
                }
            }
        }
        // 处理离开的成员
        val left = oldActive - newActive
        // A departed member's PC and video references are released; the other members' PCs are
        // left as they are.
        if (left.isNotEmpty()) {
            for (uid in left) {
                peerConnections.remove(uid)?.dispose()
                remoteVideoTracks.remove(uid)
                remoteVideoReady.remove(uid)
                onMemberLeft?.invoke(uid, members[uid]?.name ?: "")
            }
        }

        // 自己已不在活跃成员中 → 清理（仍在响铃的受邀者本就不在其中，不清理）
        if (!newActive.contains(AuthManager.chatUserId) && newActive.isNotEmpty() && state != State.IDLE && state != State.RINGING) {
            // Runs only when the active list is non-empty and this client is in neither IDLE nor
            // RINGING.
            cleanup()
        }
    }

    // ========== 入站：收到 group_call_offer ==========

    fun onOffer(msg: JSONObject) {
        // The sender's uid selects the PC; the SDP text is the whole remote offer.
        val fromUid = msg.optInt("from_user_id")
        val sdp = msg.optString("sdp")
        android.util.Log.i("GCM", "onOffer from=$fromUid sdpLen=${sdp.length} pc=${peerConnections.containsKey(fromUid)}")
        // An offer without SDP is dropped before any PC is created.
        if (sdp.isEmpty()) return

        // 优先复用已预建的 PC，没有则新建
        val pc = try {
            // A PC pre-built in onActive is reused, so the answer goes out over the connection
            // that already carries the local tracks.
            peerConnections[fromUid] ?: createPeerConnection(fromUid)
        } catch (e: Throwable) {
            android.util.Log.e("GCM", "onOffer createPC fail: ${e.message}", e)
            return
        }
        android.util.Log.i("GCM", "onOffer createPC ok -> $fromUid pc=$pc")
        val remoteDesc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        android.util.Log.i("GCM", "onOffer setRemoteDescription -> $fromUid sdpLen=${remoteDesc.description.length}")
        // The whole offer SDP is logged with line breaks shown as "|".
        android.util.Log.i("GCM", "onOffer SDP: ${sdp.replace("\r\n", "|")}")
        try {
            // Each step starts only from the previous step's success callback:
            // setRemoteDescription, then createAnswer, then setLocalDescription, then onLocalSdp
            // sends the answer. A failure at any step is logged and the offer is not answered.
            pc.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() {
                    // 远端 offer 设置成功 → 生成 answer
                    pc.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(answer: SessionDescription?) {
                            if (answer == null) return
                            pc.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) {}
                                override fun onSetSuccess() { onLocalSdp?.invoke(fromUid, answer) }
                                override fun onCreateFailure(error: String?) {}
                                override fun onSetFailure(error: String?) {
                                    android.util.Log.e("GCM", "onOffer setLocal fail uid=$fromUid: $error")
                                }
                            }, answer)
                        }
                        override fun onSetSuccess() {}
                        override fun onCreateFailure(error: String?) {
                            android.util.Log.e("GCM", "onOffer createAnswer fail uid=$fromUid: $error")
                        }
                        override fun onSetFailure(error: String?) {}
                    }, MediaConstraints())
                }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    android.util.Log.e("GCM", "onOffer setRemote fail uid=$fromUid: $error")
                }
            }, remoteDesc)
        } catch (e: Throwable) {
            android.util.Log.e("GCM", "onOffer setRemote THREW: ${e.message}", e)
        }
    }

    // ========== 入站：收到 group_call_answer ==========

    fun onAnswer(msg: JSONObject) {
        // An answer for a uid without a PC is ignored.
        val fromUid = msg.optInt("from_user_id")
        val sdp = msg.optString("sdp")
        val pc = peerConnections[fromUid] ?: return
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        // After this succeeds, ICE proceeds with the candidates already exchanged through onIce.
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {
                android.util.Log.e("GCM", "onAnswer setRemote fail uid=$fromUid: $error")
            }
        }, desc)
    }

    // ========== 入站：收到 group_call_ice ==========

    fun onIce(msg: JSONObject) {
        // Candidates for a uid without a PC are dropped, not queued.
        val fromUid = msg.optInt("from_user_id")
        val pc = peerConnections[fromUid] ?: return
        val sdpMid = msg.optString("sdpMid", "")
        // A missing index defaults to 0; a candidate without its text is ignored.
        val sdpMLineIndex = msg.optInt("sdpMLineIndex", 0)
        val candidate = msg.optString("candidate", "")
        if (candidate.isEmpty()) return
        pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
    }

    // ========== 入站：房主转移 ==========

    /**
     * 处理 group_call_owner_change 广播：通话继续（不 cleanup），
     * 本端更新 isOwner，并按 muted_uids 同步成员禁言标记。
     */
    fun onOwnerChange(msg: JSONObject) {
        // A missing or non-positive new owner id leaves isOwner unchanged.
        val newOwner = msg.optInt("new_owner_id")
        if (newOwner > 0) {
            isOwner = (newOwner == AuthManager.chatUserId)
            android.util.Log.i("GCM", "onOwnerChange newOwner=$newOwner myId=${AuthManager.chatUserId} isOwner=$isOwner")
        }

        // 同步 muted_uids
        val newMuted = LinkedHashSet<Int>()
        msg.optJSONArray("muted_uids")?.let { arr ->
            for (i in 0 until arr.length()) newMuted.add(arr.optInt(i))
        }
        // An empty list leaves every flag unchanged, and no track is toggled here; only the flags
        // change.
        if (newMuted.isNotEmpty()) {
            for ((uid, m) in members) m.mutedByOwner = newMuted.contains(uid)
        }
    }

    // ========== 入站：收到 group_call_end ==========

    fun onEnd(msg: JSONObject) {
        // Missing reasons default to "ended", which falls through to the generic end message
        // below.
        val reason = msg.optString("reason", "ended")
        // cleanup 会清零 callDurationSec，先取出
        val dur = callDurationSec

        // 触发挂断回调（原因 + 通话时长）
        onGroupCallEnded?.invoke(reason, dur)

        // ended_by_user 且不是自己结束的 → 显示"主持人已结束通话"
        val endedUid = msg.optInt("ended_uid", 0)
        // The message is picked from the reason; ended_by_user names the owner only when ended_uid
        // is someone else, so the client that ended the call sees the plain ended text.
        val endMessage = when (reason) {
            "owner_disconnected" -> "主持人已离线，通话结束"
            "only_one_left" -> "其他成员已离开，通话结束"
            "ended_by_user" -> if (endedUid == AuthManager.chatUserId) "通话已结束" else "主持人已结束通话"
            else -> "通话已结束"
        }
        // cleanup runs before the ENDED fields are written, because it clears errorMessage and
        // zeroes the duration.
        cleanup()
        // ENDED 态保留 3 秒后回到 IDLE
        lastDurationSec = dur
        errorMessage = endMessage
        uiState.value = State.ENDED
        // Three seconds later the UI goes back to IDLE, but only if nothing else has changed
        // uiState in the meantime.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (uiState.value == State.ENDED) uiState.value = State.IDLE
        }, 3000)
    }

    // ========== PeerConnectionFactory 懒初始化 ==========

    private fun ensureFactory(): PeerConnectionFactory? { initFactory(); return peerConnectionFactory }

    /** 同步初始化 factory + 本地音频轨，幂等。 */
    @Synchronized
    private fun initFactory() {
        // Synchronized and idempotent, because the preheat thread and call paths can both arrive
        // here; it returns at once when both the factory and the audio track exist.
        if (peerConnectionFactory != null && localAudioTrack != null) return
        // Without init no factory is built, and ensureFactory then returns null.
        val ctx = context ?: return
        if (peerConnectionFactory == null) {
            // initialize may already have run in this process, for example by another call
            // manager; the exception is logged and building continues.
            try {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx).setEnableInternalTracer(false).createInitializationOptions()
                )
            } catch (e: Exception) {
                android.util.Log.w(TAG, "PCF already initialized (skip): ${e.message}")
            }
            android.util.Log.i(TAG, "initFactory: building factory...")
            // The encoder and decoder factories share the EGL context used for capture and
            // rendering.
            val eglBase = factoryEglBase ?: EglBase.create().also { factoryEglBase = it }
            try {
                // The two true flags of the encoder factory enable the Intel VP8 encoder and H.264
                // High profile.
                peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule())
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                    .createPeerConnectionFactory()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "initFactory FAILED: ${e.message}", e)
                // The factory stays null after a failed build, so createPeerConnection throws and
                // each caller logs and abandons that peer.
                return
            }
            android.util.Log.i(TAG, "initFactory: OK factory=$peerConnectionFactory")
        }
        val factory = peerConnectionFactory ?: return
        // The audio source and track are created once and reused by every PC in every call until
        // destroy.
        if (localAudioTrack == null) {
            localAudioSource = factory.createAudioSource(MediaConstraints())
            // The track starts enabled; startCall, joinSession and acceptInvite then apply muteOn.
            localAudioTrack = factory.createAudioTrack("group_audio0", localAudioSource!!)?.apply { setEnabled(true) }
        }
    }

    // ========== TURN 凭证 ==========

    /** 拉取动态 TURN 凭证，最多等 3 秒；失败则保留静态 STUN */
    private fun ensureTurnLoaded() {
        // The caller waits at most 3 s; if the fetch finishes later, the worker thread still swaps
        // in the TURN list for PCs built after that.
        val done = java.util.concurrent.CountDownLatch(1)
        Thread {
            try {
                val creds = fetchTurnCredentials()
                if (creds.isNotEmpty()) iceServerList = creds
            } catch (_: Exception) { /* 保留静态 STUN */ }
            done.countDown()
        }.start()
        // A timeout or interrupt is swallowed, so the preheat thread goes on either way.
        try { done.await(3, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) {}
    }

    /** 同步拉 TURN 凭证；失败返回空（外层兜底静态 iceServers）。 */
    private fun fetchTurnCredentials(): List<PeerConnection.IceServer> {
        // Without context or a chat token, nothing is fetched and the static list stays.
        if (context == null) return emptyList()
        val token = AuthManager.chatToken ?: return emptyList()
        val body = try {
            val url = java.net.URL("https://media.example:8443/chat/api/turn-credentials")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            // The request uses the chat token as Bearer authorization, with 5 s connect and read
            // timeouts.
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Any status other than 200 yields an empty list.
            if (conn.responseCode != 200) return emptyList()
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return emptyList()
        }

        // The body is expected to be
        // {"ice_servers":[{"urls":[...],"username":...,"credential":...}]}. An entry with both
        // username and credential becomes one server covering all its urls; otherwise each url
        // becomes a server without credentials. Entries without a urls array are skipped.
        return try {
            val obj = JSONObject(body)
            val arr = obj.optJSONArray("ice_servers") ?: return emptyList()
            val list = mutableListOf<PeerConnection.IceServer>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val urlsArr = item.optJSONArray("urls")
                if (urlsArr != null) {
                    val urls = mutableListOf<String>()
                    for (j in 0 until urlsArr.length()) urls.add(urlsArr.getString(j))
                    val username = item.optString("username", "")
                    val credential = item.optString("credential", "")
                    if (username.isNotEmpty() && credential.isNotEmpty()) {
                        list.add(PeerConnection.IceServer.builder(urls).setUsername(username).setPassword(credential).createIceServer())
                    } else {
                        urls.forEach { list.add(PeerConnection.IceServer.builder(it).createIceServer()) }
                    }
                }
            }
            list
        } catch (e: Exception) {
            // A parse error discards everything, including entries read before it.
            emptyList()
        }
    }

    // ========== PeerConnection 创建 ==========

    private fun createPeerConnection(targetUid: Int): PeerConnection {
        // Throws when the factory cannot be built; onActive, onMemberUpdate and onOffer catch
        // this.
        val factory = ensureFactory() ?: throw IllegalStateException("factory not ready")
        // The configuration uses Unified Plan, gathers candidates continuously so restarts and
        // network changes find new paths, allows TCP candidates, and bundles all media on one
        // transport.
        val config = PeerConnection.RTCConfiguration(iceServerList).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
        }
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
            // A connected or completed PC resets that member's reconnect count; the first such PC
            // while CALLING moves the whole call to CONNECTED, and nothing here moves it back.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                when (newState) {
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                        reconnectAttempts.remove(targetUid)
                        members[targetUid]?.connectionState = "connected"
                        if (state == State.CALLING) {
                            state = State.CONNECTED
                            uiState.value = State.CONNECTED
                        }
                    }
                    // A drop marks the member "connecting", and tryReconnectMember decides whether
                    // to restart now or wait.
                    PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> {
                        members[targetUid]?.connectionState = "connecting"
                        tryReconnectMember(targetUid)
                    }
                    else -> {}
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
            // Local candidates are sent one by one as they are gathered; no end-of-gathering
            // marker is sent.
            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate != null) onLocalIceCandidate?.invoke(targetUid, candidate)
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            // Renegotiation starts only through explicit createOffer calls, so this callback does
            // nothing.
            override fun onRenegotiationNeeded() {}
            // A remote audio track starts disabled if the owner muted that member or this client
            // blocked them; a remote video track is recorded and flagged ready for the UI grid.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                when (val track = receiver?.track()) {
                    is AudioTrack -> {
                        remoteTracks[targetUid] = track
                        // 房主禁言或本地屏蔽的成员保持静音
                        val muted = members[targetUid]?.mutedByOwner == true
                        track.setEnabled(!muted && !locallyBlocked.contains(targetUid))
                    }
                    is VideoTrack -> {
                        remoteVideoTracks[targetUid] = track
                        // The ready state is created on first use and reused, so a renderer
                        // already observing it updates in place.
                        remoteVideoReady.getOrPut(targetUid) { mutableStateOf(false) }.value = true
                    }
                }
            }
        })
        // 所有 PC 复用同一本地音频轨
        pc?.addTrack(localAudioTrack, emptyList())
        // 视频通话且本地视频轨已就绪时一并加入
        if (isVideoCall && localVideoTrack != null && pc != null) {
            // Video is attached only in video calls once the local track exists; later tracks are
            // attached by ensureLocalVideoTrack.
            pc.addTrack(localVideoTrack, emptyList())
        }
        // Only a PC that was created is stored, with the member marked "connecting" until ICE
        // reports connected.
        if (pc != null) {
            peerConnections[targetUid] = pc
            // 初始连接状态 connecting
            members[targetUid]?.connectionState = "connecting"
        }
        return pc ?: throw IllegalStateException("createPeerConnection failed")
    }

    // ========== createOffer ==========

    private fun createOffer(targetUid: Int, iceRestart: Boolean = false) {
        // Offers can be made only for peers with a stored PC; otherwise the call is logged and
        // does nothing.
        val pc = peerConnections[targetUid] ?: run {
            android.util.Log.e("GCM", "createOffer no PC for $targetUid"); return
        }
        android.util.Log.i("GCM", "createOffer -> $targetUid sid=$sessionId iceRestart=$iceRestart")
        // Audio is always requested from the peer, and video only in video calls; IceRestart makes
        // the offer carry new ICE credentials so candidates are gathered again.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // 视频通话时才请求接收对端视频
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
            // ICE restart：换新的 ufrag/pwd 重新收集候选
            if (iceRestart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        // The offer is sent through onLocalSdp only after setLocalDescription succeeds; the peer's
        // answer arrives in onAnswer.
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(offer: SessionDescription?) {
                if (offer == null) return
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {}
                    override fun onSetSuccess() { onLocalSdp?.invoke(targetUid, offer) }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {
                        android.util.Log.e("GCM", "createOffer setLocal fail uid=$targetUid: $error")
                    }
                }, offer)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                android.util.Log.e("GCM", "createOffer fail uid=$targetUid: $error")
            }
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    // =====================================================================
    // 单成员断连 → ICE restart 定向重连
    // - 不踢其他成员、不关 PC；仅对断线 uid 做 ICE restart。
    // - 本端 uid 较小时首次断线先等 4 秒给对端重连，否则立即 ICE restart（双端错开，避免同时 createOffer）。
    // - 连续 3 次失败 → 标记该成员离线。
    // =====================================================================

    /** peerConnection 状态变 DISCONNECTED/FAILED 时调。 */
    internal fun tryReconnectMember(uid: Int) {
        // Reconnection stops once the call is IDLE or the member's PC has been removed.
        if (state == State.IDLE) return   // 通话已结束，不再重连
        // 已被 onMemberUpdate 从 peerConnections 移除 → 不再重连
        if (peerConnections[uid] == null) return
        val myId = AuthManager.chatUserId
        // The side with the smaller uid waits on the first drop while the other side restarts at
        // once. Example: myId 3 and uid 8 means client 3 waits 4 s, while client 8 (where 8 > 3)
        // sends the restart offer at once, so both do not offer together.
        val hasSmallerUid = myId < uid
        val attempt = (reconnectAttempts[uid] ?: 0)
        if (hasSmallerUid && attempt == 0) {
            // 首次断线：先等对端发起重连，4 秒后仍未连通再自行 ICE restart
            reconnectAttempts[uid] = 1
            android.util.Log.i("GCM", "成员 $uid 断线，本端(myId=$myId)等待对端重连（4s 兜底）")
            // The delayed check runs on the main looper.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // 窗口期内若已恢复（conn=connected）或已被移除，放弃重连
                if (peerConnections[uid] == null) return@postDelayed
                // Only "connected" counts as recovered; a member still "connecting" after 4 s gets
                // a restart.
                val curState = members[uid]?.connectionState
                if (curState != "connected") doIceRestart(uid)
            }, 4000)
            return
        }
        // 其余情况立即 ICE restart
        doIceRestart(uid)
    }

    /**
     * Counts attempts per uid until a connected state resets them. Traced: the larger-uid side
     * restarts at counts 1, 2 and 3 and marks offline at 4; the smaller-uid side starts at 1, so
     * it restarts at 2 and 3 before going offline.
     */
    private fun doIceRestart(uid: Int) {
        if (peerConnections[uid] == null) return   // PC 已不存在
        val attempt = (reconnectAttempts[uid] ?: 0) + 1
        reconnectAttempts[uid] = attempt
        // An offline member keeps its PC and its place in members; only connectionState changes.
        if (attempt > MAX_RECONNECT) {
            // 超过 3 次 → 标记离线，不移除成员
            members[uid]?.connectionState = "offline"
            android.util.Log.w("GCM", "成员 $uid 重连 3 次仍失败，标记离线")
            return
        }
        android.util.Log.i("GCM", "成员 $uid 断线 → ICE restart 第 $attempt/3 次")
        // createOffer 带 IceRestart 约束
        try { createOffer(uid, iceRestart = true) } catch (e: Throwable) {
            android.util.Log.e("GCM", "ICE restart 失败 uid=$uid: ${e.message}", e)
        }
    }

    // ========== 计时 ==========

    private fun startTimer() {
        // Any earlier timer is cancelled first, so repeated start or join calls never count twice;
        // the count goes up once a second on the timer's own thread.
        callTimer?.cancel()
        callTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() { callDurationSec++ }
            }, 1000, 1000)
        }
    }

    /** 每秒采集各 PC 的 getStats，更新成员音量 / RTT / 丢包 / 网络质量 */
    private fun startStatsTimer() {
        // Cancelled first for the same reason; each tick polls every current PC.
        statsTimer?.cancel()
        statsTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() { pollStats() }
            }, 1000, 1000)
        }
    }

    /**
     * getStats is asynchronous, so each member's fields are written later in its callback; PCs
     * without a MemberInfo are skipped.
     */
    internal fun pollStats() {
        for ((uid, pc) in peerConnections) {
            val mi = members[uid] ?: continue
            try {
                pc.getStats { report ->
                    var rttMs = -1.0
                    // Only inbound audio RTP sets level, loss and received counts; the RTT comes
                    // from the succeeded candidate pair.
                    var packetsReceived = 0.0
                    var packetsLost = 0.0
                    var audioLevel = 0.0
                    for (stats in report.statsMap.values) {
                        val m = stats.members
                        when (stats.type) {
                            "inbound-rtp" -> if ((m["kind"] as? String) == "audio") {
                                audioLevel = (m["audioLevel"] as? Number)?.toDouble() ?: 0.0
                                packetsLost = (m["packetsLost"] as? Number)?.toDouble() ?: 0.0
                                packetsReceived = (m["packetsReceived"] as? Number)?.toDouble() ?: 0.0
                            }
                            "candidate-pair" -> if ((m["state"] as? String) == "succeeded") {
                                val rtt = (m["currentRoundTripTime"] as? Number)?.toDouble() ?: 0.0
                                // currentRoundTripTime is in seconds, e.g. 0.085 s becomes 85 ms;
                                // without a succeeded pair rttMs stays -1.
                                if (rtt > 0.0) rttMs = 1000 * rtt
                            }
                        }
                    }
                    // Loss is cumulative over the stream. Example: 980 received and 20 lost gives
                    // 0.02, so lossPct is 2.0; with an RTT of 85 ms this fails the first rule
                    // (needs < 0.02) and gets quality 1.
                    val total = packetsReceived + packetsLost
                    val loss = if (total > 0.0) packetsLost / total else 0.0
                    mi.audioLevel = audioLevel.toFloat().coerceIn(0f, 1f)
                    // With no RTT sample the UI shows 0 ms, and the quality rules compare -1,
                    // which passes both RTT limits.
                    mi.rttMs = if (rttMs >= 0.0) rttMs.toInt() else 0
                    mi.lossPct = (100 * loss).toFloat()
                    mi.networkQuality = when {
                        rttMs <= 150.0 && loss < 0.02 -> 2
                        rttMs <= 300.0 && loss < 0.05 -> 1
                        else -> 0
                    }
                    // speaking is true only while the inbound level is above 0.25.
                    mi.speaking = mi.audioLevel > 0.25f
                    autoBalance(uid, mi.audioLevel)
                }
            } catch (_: Throwable) {}
        }
    }

    /** 按远端音量平滑调节播放音量：越响越压低，越轻越提升 */
    private fun autoBalance(uid: Int, level: Float) {
        // Loud members are turned down and moderate ones turned up, moving a quarter of the way
        // each tick. Example: level 0.8 gives target 0.55; from 1.0 the next volume is (0.55 −
        // 1.0) × 0.25 + 1.0 = 0.8875, then 0.803. Levels of 0.15 or below aim back at 1.0.
        val track = remoteTracks[uid] ?: return
        val target = when {
            level > 0.75f -> 0.55f
            level > 0.5f -> 0.75f
            level > 0.3f -> 0.95f
            level > 0.15f -> 1.2f
            else -> 1.0f
        }
        val current = currentVolumes[uid] ?: 1.0f
        val next = (target - current) * 0.25f + current
        // Changes of 0.01 or less are not applied, so a volume that has settled causes no further
        // calls.
        if (Math.abs(next - current) > 0.01f) {
            runCatching { track.setVolume(next.toDouble()) }
            currentVolumes[uid] = next
        }
    }

    // ========== 清理 ==========

    /** 从本地 DB 删除该会话的群通话卡片 */
    private fun removeLocalCard(sid: String) {
        // Only cards whose JSON content has the same session_id are deleted; content that fails to
        // parse counts as no match. cleanup does not reset groupId, so it still names the call's
        // group when leaveCall and endCall run this afterwards.
        if (sid.isEmpty()) return
        try {
            val ctx = context ?: return
            val db = com.pelneza.app.data.ChatLocalDb.getInstance(ctx)
            val g = groupId
            if (g > 0) db.getMessages(g).filter {
                it.type == "group_call_card" && runCatching {
                    org.json.JSONObject(it.content).optString("session_id") == sid
                }.getOrDefault(false)
            }.forEach { db.deleteMessageById(g, it.id) }
        } catch (e: Exception) {
            android.util.Log.w("GCM", "removeLocalCard failed: ${e.message}")
        }
    }

    fun cleanup() {
        // The call moves to the main thread because uiState is Compose state and the handlers run
        // on WebRTC or timer threads; the reset then happens asynchronously.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            android.util.Log.w(TAG, "cleanup 被非主线程调用，切主线程执行")
            android.os.Handler(android.os.Looper.getMainLooper()).post { cleanup() }
            return
        }
        // Timers stop first so no tick or stats callback writes into state being cleared.
        callTimer?.cancel()
        callTimer = null
        statsTimer?.cancel()
        statsTimer = null
        currentVolumes.clear()
        reconnectAttempts.clear()
        pendingVideoAction = null
        // 先释放视频资源再关闭 PC
        releaseVideo()
        // The PCs are disposed only after the local video track has been released.
        for (pc in peerConnections.values) {
            pc.dispose()
        }
        peerConnections.clear()
        remoteTracks.clear()
        locallyBlocked.clear()
        remoteVideoReady.clear()
        remoteVideoTracks.clear()
        members.clear()
        // Per-call fields reset; groupId, groupName, isOwner, muteOn and speakerOn are left as
        // they were.
        sessionId = ""
        isVideoCall = false
        localAudioOnly = false
        cameraOn = true
        // toggleSpeaker put the device in communication mode for this call
        audioManager?.mode = AudioManager.MODE_NORMAL
        // The mode is set to normal only if toggleSpeaker stored an AudioManager during this call.
        audioManager = null
        // state and uiState both return to IDLE, so onMemberUpdate ignores late broadcasts for the
        // old session.
        state = State.IDLE
        uiState.value = State.IDLE
        // onEnd reads the duration before calling this.
        callDurationSec = 0
        errorMessage = null
    }

    /** 完全销毁工厂资源 */
    fun destroy() {
        // After the per-call reset, the shared audio track and source, the factory and finally the
        // EGL context are released; the next ensureFactory rebuilds them from scratch.
        cleanup()
        localAudioTrack?.dispose()
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        // EGL release errors are swallowed so the field is still cleared.
        try { factoryEglBase?.release() } catch (_: Exception) {}
        factoryEglBase = null
    }
}

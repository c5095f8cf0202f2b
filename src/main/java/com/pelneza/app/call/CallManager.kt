/*
 * Runs one one-to-one voice call at a time as a process-wide singleton. Signals go out through
 * wsManager, and incoming events arrive through onIncomingCall, onRemoteAccept, onRemoteEnd,
 * onCallIce and the two audio entry points. Once a call reaches CONNECTED, startAudio builds an
 * Opus encoder and decoder, an AudioTrack and an AudioRecord. A capture coroutine then encodes 20
 * ms frames and sends them over the relay, while received frames pass through a decode queue, the
 * decoder and a small jitter queue into the track. Each side also advertises its Wi-Fi address and
 * a fixed TCP port; once a direct socket comes up, frames move to length-prefixed TCP and relay
 * frames are ignored. A one-second timer, a silence watchdog and every end path tear down audio
 * and P2P state, set ENDED, and return to IDLE three seconds later.
 */
package com.pelneza.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.pelneza.app.network.ChatWsManager
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 语音通话管理器（Opus，WebSocket 中转 / 局域网 P2P）
 * 48kHz, mono, 16bit
 */
object CallManager {
    private const val TAG = "CallManager"

    /**
     * IDLE accepts a new call, CALLING is an outgoing invite, RINGING is an incoming one, and
     * CONNECTED carries audio. ENDED lasts three seconds after any end before the state returns to
     * IDLE.
     */
    enum class State { IDLE, CALLING, RINGING, CONNECTED, ENDED }

    @Volatile var state: State = State.IDLE
        /**
         * Every change is mirrored into uiState for Compose. The initial value bypasses this
         * setter, which is why uiState is also created with IDLE.
         */
        private set(newState) { field = newState; uiState.value = newState }
    val uiState: MutableState<State> = mutableStateOf(State.IDLE)
    @Volatile var peerName: String = ""
        private set
    /**
     * 0 means no peer; endCall and onRemoteEnd send a signal or a record only when this is
     * positive.
     */
    @Volatile var peerUserId: Int = 0
        private set
    /**
     * Reset to 0 on start, on accept and on remote accept, so ringing time never counts toward the
     * reported duration.
     */
    @Volatile var callDurationSec: Int = 0
        private set
    @Volatile var isInitiator: Boolean = false
        private set

    /**
     * Every signal and relay frame goes through this; while it is null, sends are skipped
     * silently.
     */
    var wsManager: ChatWsManager? = null
    /**
     * Used for permission checks, system services and the ringtone; startAudio ends the call when
     * it is null.
     */
    var context: Context? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var opusEncoder: MediaCodec? = null
    private var opusDecoder: MediaCodec? = null
    private var audioManager: AudioManager? = null
    private var ringtonePlayer: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private val audioLock = ReentrantLock()  // audioTrack/audioRecord 线程安全
    /**
     * Called once per finished call with the peer id, "out" for the initiator or "in" otherwise,
     * the connected seconds, and whether the call had connected.
     */
    var onCallRecord: ((Int, String, Int, Boolean) -> Unit)? = null
    // 通知 UI 需要麦克风权限
    var onPermissionRequired: (() -> Unit)? = null
    @Volatile var errorMessage: String? = null
        private set
    /**
     * Starts true, so requestAudioFocus turns the speakerphone on at the start of each call unless
     * it was toggled earlier.
     */
    var isSpeakerOn = true
        private set
    var isMuted = false
        private set

    private var encodeJob: Job? = null
    private var timerJob: Job? = null
    /**
     * Main-looper handler for the delayed P2P info sends, the track rebuild and the ENDED-to-IDLE
     * reset.
     */
    private val handler = Handler(Looper.getMainLooper())

    private const val SAMPLE_RATE = 48000
    private const val FRAME_SAMPLES = 960  // 20ms @ 48kHz
    private const val FRAME_MS = 20
    private const val CHANNELS = 1
    /**
     * 960 samples of 16-bit mono make 1920 bytes per frame, which is also the encoder's max input
     * size.
     */
    private const val PCM_BUFFER_BYTES = FRAME_SAMPLES * 2  // S16 = 2 bytes/sample

    // JITTER_FRAMES=4 (约80ms抖动缓冲)
    private const val JITTER_FRAMES = 4
    /**
     * Holds decoded PCM; feedDecoder writes to the track only once four frames are queued here.
     */
    private val jitterQueue = ConcurrentLinkedDeque<ByteArray>()

    // ── P2P 直连：Wi-Fi 下走手机↔手机 TCP，不过中转服务器 ──
    private const val P2P_PORT = 48099  // 固定端口
    /**
     * Outlives a single call: startP2PServer closes the previous server before binding, and
     * destroy closes the last one.
     */
    private var p2pServer: ServerSocket? = null
    private var p2pSocket: Socket? = null
    private var p2pOut: OutputStream? = null
    private var p2pIn: InputStream? = null
    /**
     * Set only by activateP2P and cleared by stopAudio. While true, capture sends over the socket
     * and relay frames are dropped.
     */
    private val p2pActive = AtomicBoolean(false)  // p2p通路已激活?(激活后语音不走WS)
    private val gotPeerP2P = AtomicBoolean(false)  // 已拿到对端 p2p 信息?
    /**
     * Makes tryP2PConnect dial at most once per call; stopAudio resets it together with
     * gotPeerP2P.
     */
    private val p2pTried = AtomicBoolean(false)  // 已发起过连接?
    // ── WS语音自检：WS模式下静默过久自动挂断防永久卡死 ──
    private var lastAudioAt: Long = 0L
    /**
     * Replaced on each startAudio, cancelled by stopAudio.
     */
    private var silenceJob: Job? = null
    private var peerAddr: String? = null   // 对端 ip
    private var peerPort: Int = 0
    private var localIp: String? = null
    private var p2pConnJob: Job? = null

    // ── 发起通话 ────────────────────────────────────

    fun startCall(toUserId: Int, toName: String) {
        // Only an idle manager places a call, so a call is also refused during ENDED's
        // three-second window.
        if (state != State.IDLE) return
        state = State.CALLING
        isInitiator = true
        peerUserId = toUserId
        peerName = toName
        errorMessage = null
        callDurationSec = 0
        requestAudioFocus()
        startTimer()
        // The timer is already running when the invite goes out, so the 60-second no-answer limit
        // counts from here.
        wsManager?.sendCallSignal("call_invite", toUserId)
    }

    fun onIncomingCall(fromUserId: Int, fromName: String) {
        // The local address is read even before the busy check; sendLocalP2PInfo refreshes it
        // later in any case.
        getLocalIpAddress()?.let { localIp = it }
        if (state != State.IDLE) {
            // Busy
            wsManager?.sendCallSignal("call_reject", fromUserId, mapOf("reason" to "busy"))
            return
        }
        state = State.RINGING
        isInitiator = false
        peerUserId = fromUserId
        peerName = fromName
        errorMessage = null
        callDurationSec = 0
        requestAudioFocus()
        startRingtone()
        startTimer()
    }

    fun acceptCall() {
        if (state != State.RINGING) return
        stopRingtone()
        // The accept signal goes out before local audio starts, so the caller's onRemoteAccept can
        // run at the same time as this side's setup.
        wsManager?.sendCallSignal("call_accept", peerUserId)
        // CONNECTED comes before startAudio, whose capture loop runs only while connected; a
        // startAudio that ended the call leaves nothing more to start.
        state = State.CONNECTED
        callDurationSec = 0
        startAudio()
        if (state != State.CONNECTED) return
        // Restarting the timer also resets its local waiting count.
        startTimer()
        // 接通后起p2p监听并交换local_ip/local_port
        startP2PServer()
        // startAudio already posts the same info at 300 ms, so the peer receives it twice. The
        // second copy only refreshes the stored address, because p2pTried blocks a second dial.
        handler.postDelayed({ sendLocalP2PInfo() }, 200)
    }

    /**
     * The caller's side of an accept. It mirrors acceptCall but sends no signal and has no
     * ringtone to stop.
     */
    fun onRemoteAccept() {
        if (state != State.CALLING) return
        state = State.CONNECTED
        callDurationSec = 0
        startAudio()
        if (state != State.CONNECTED) return
        startTimer()
        startP2PServer()
        handler.postDelayed({ sendLocalP2PInfo() }, 200)
    }

    /** 通话接通后重新启动音频（需已有麦克风权限）。 */
    fun retryStartAudio() {
        // Returns silently when not connected, without a context, or while the permission is still
        // missing. Unlike startAudio, it neither ends the call nor starts the silence watchdog.
        if (state != State.CONNECTED) return
        val ctx = context ?: return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        initEncoder()
        initDecoder()
        // A codec init failure has already ended the call.
        if (state != State.CONNECTED) return
        startPlayback()
        startCapture()
        handler.postDelayed({ sendLocalP2PInfo() }, 300)
    }

    fun endCall(reason: String = "hangup") {
        // A call already over (a second hang-up, destroy after the end) sends and records nothing.
        if (state == State.IDLE || state == State.ENDED) return
        // Captured before teardown and the state change, so the signal and the record describe the
        // call as it was.
        val wasConnected = state == State.CONNECTED
        val pid = peerUserId
        val dur = callDurationSec
        stopRingtone()
        stopTimer()
        stopAudio()

        // Example: a caller hanging up during CALLING sends call_cancel, a callee declining during
        // RINGING sends call_reject, and either side sends call_end once connected.
        val signal = when {
            !wasConnected && isInitiator  -> "call_cancel"
            !wasConnected && !isInitiator -> "call_reject"
            else                          -> "call_end"
        }
        if (pid > 0) wsManager?.sendCallSignal(signal, pid)
        if (pid > 0) onCallRecord?.invoke(pid, if (isInitiator) "out" else "in", dur, wasConnected)

        // The delayed reset applies only if the state is still ENDED when it runs.
        state = State.ENDED
        releaseAudioFocus()
        // ENDED停留3s后回到IDLE
        handler.postDelayed({ if (state == State.ENDED) state = State.IDLE }, 3000)
    }

    fun onRemoteEnd() {
        // Covers a peer hang-up, and is also how the callee's no-answer timeout, the silence
        // watchdog and a closed P2P stream end the call. It tears down like endCall but sends
        // nothing back.
        if (state == State.CALLING || state == State.CONNECTED || state == State.RINGING) {
            val dur = callDurationSec
            val wasUp = state == State.CONNECTED
            val pid = peerUserId
            stopRingtone()
            stopTimer()
            stopAudio()
            if (pid > 0) onCallRecord?.invoke(pid, if (isInitiator) "out" else "in", dur, wasUp)
            state = State.ENDED
            releaseAudioFocus()
            handler.postDelayed({ if (state == State.ENDED) state = State.IDLE }, 3000)
        }
    }

    // ── 接收音频 ─────────────────────────────────────
    private var decodeJob: Job? = null
    /**
     * Relay frames waiting for the decode worker; stopAudio clears it.
     */
    private val decodeQueue = ConcurrentLinkedDeque<ByteArray>()

    // base64 编码的 Opus 帧入口
    fun onAudioData(payload: String) {
        // Frames are accepted only while connected and not on P2P. A payload that Base64 cannot
        // decode is dropped by the catch.
        if (state != State.CONNECTED) return
        if (p2pActive.get()) return
        try {
            val frame = Base64.decode(payload, Base64.DEFAULT)
            lastAudioAt = System.currentTimeMillis()   // WS自检：刚收到语音
            decodeQueue.addLast(frame)
            ensureDecodeWorker()
        } catch (_: Exception) {}
    }

    /** Opus 裸包入口 */
    fun onAudioFrame(frame: ByteArray) {
        // Raw relay frames follow the same path. Empty frames are dropped before they can refresh
        // the silence timestamp.
        if (state != State.CONNECTED) return
        if (p2pActive.get()) return
        if (frame.isEmpty()) return
        lastAudioAt = System.currentTimeMillis()
        try {
            decodeQueue.addLast(frame)
            ensureDecodeWorker()
        } catch (_: Exception) {}
    }

    /** WS语音自检：持续收不到语音自动挂断 */
    private fun startSilenceWatchdog() {
        // The watchdog checks every 2 s. If the last frame came at t, the hang-up fires at the
        // first check after t + 15 s, so after 15 to 17 s of silence. Checks are skipped while P2P
        // is active, and the timestamp is reset at start so the peer gets 15 s for its first
        // frame.
        silenceJob?.cancel()
        silenceJob = CoroutineScope(Dispatchers.Main).launch {
            lastAudioAt = System.currentTimeMillis()
            while (isActive && state == State.CONNECTED) {
                delay(2000)
                if (p2pActive.get()) continue
                if (System.currentTimeMillis() - lastAudioAt > 15000) {
                    Log.i(TAG, "WS relay silent 15s, auto hangup")
                    onRemoteEnd()
                    return@launch
                }
            }
        }
    }

    private fun ensureDecodeWorker() {
        // At most one worker is kept. It drains the queue and exits when the queue is empty or the
        // call leaves CONNECTED; the next enqueued frame starts a new worker.
        if (decodeJob == null || decodeJob?.isActive != true) {
            decodeJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    while (isActive && state == State.CONNECTED) {
                        // 排空队列里所有待解码帧，解码 + 写audioTrack
                        val f = decodeQueue.pollFirst() ?: break
                        feedDecoder(f)
                    }
                } catch (_: Exception) {}
                // worker退出清空标记，queue空了再来新包会重启
                decodeJob = null
            }
        }
    }

    /** 对端通过信令发来局域网 ip:port */
    fun onCallIce(ip: String, port: Int) {
        if (state != State.CONNECTED) return
        // Blank addresses and non-positive ports never reach the P2P logic.
        if (ip.isBlank() || port <= 0) return
        onPeerP2PInfo(ip, port)
    }

    fun toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        audioManager?.let {
            // Speaker on uses MODE_NORMAL with speakerphone; speaker off uses
            // MODE_IN_COMMUNICATION with the earpiece.
            it.mode = if (isSpeakerOn) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
            it.isSpeakerphoneOn = isSpeakerOn
        }
        // 重建 AudioTrack 以切换输出设备
        // The field is cleared before release. Frames decoded during the 80 ms until startPlayback
        // are not played. The decoder's write holds the same lock.
        audioLock.withLock {
            val track = audioTrack
            audioTrack = null
            try {
                track?.stop()
                track?.flush()
                track?.release()
            } catch (_: Exception) {}
        }
        // 80ms 后重建 playback
        if (state == State.CONNECTED) {
            // The rebuild is rechecked when it runs, so a call that ended within the 80 ms gets no
            // new track.
            handler.postDelayed({ if (state == State.CONNECTED) startPlayback() }, 80)
        }
    }

    fun toggleMute() {
        isMuted = !isMuted
        // The encode loop sends nothing while muted. The playback volume follows the flag too,
        // and startPlayback reapplies it to every new track.
        audioTrack?.setVolume(if (isMuted) 0f else 1f)
    }

    // ── 音频引擎 ─────────────────────────────────────

    private fun startAudio() {
        // A missing context is handled like a missing permission: errorMessage is set, the UI
        // callback fires, and the call ends.
        val ctx = context
        if (ctx == null || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // 给UI设置 errorMessage 并通知需要权限
            errorMessage = "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u901a\u8bdd"
            onPermissionRequired?.invoke()
            // 立即结束通话，给用户清晰反馈
            endCall("no_permission")
            return
        }
        initEncoder()
        initDecoder()
        // initEncoder or initDecoder end the call on failure, so the code stops here before any
        // device is opened.
        if (state != State.CONNECTED) return
        startPlayback()
        startCapture()
        startSilenceWatchdog()
        // 交换局域网 ip，尝试 P2P 直连
        handler.postDelayed({ sendLocalP2PInfo() }, 300)
    }

    private fun stopAudio() {
        // The jobs are cancelled first so their loops stop using what is released below. Releases
        // happen under audioLock, the same lock the track write takes.
        encodeJob?.cancel(); encodeJob = null
        decodeJob?.cancel(); decodeJob = null
        silenceJob?.cancel(); silenceJob = null
        audioLock.withLock {
            jitterQueue.clear()
            decodeQueue.clear()
            // stop throws on a record that never initialized (microphone busy).
            audioRecord?.run { runCatching { stop() }; release() }; audioRecord = null
            audioTrack?.run { stop(); release() }; audioTrack = null
            opusEncoder?.run { stop(); release() }; opusEncoder = null
            opusDecoder?.run { stop(); release() }; opusDecoder = null
            // Clearing the flag and closing the socket ends p2pReceiveLoop. The listening server
            // is left for the next startP2PServer or for destroy.
            p2pActive.set(false)
            // 每通电话重新交换并尝试 P2P
            gotPeerP2P.set(false); p2pTried.set(false)
            p2pSocket?.close(); p2pSocket = null; p2pOut = null; p2pIn = null
        }
    }

    private fun initEncoder() {
        try {
            // 码率 96kbps
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS).apply {
                // 96000 bits per second.
                setInteger(MediaFormat.KEY_BIT_RATE, 96000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_BUFFER_BYTES)
            }
            opusEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start()
            }
        } catch (e: Exception) { errorMessage = "\u7f16\u7801\u5668\u521d\u59cb\u5316\u5931\u8d25: ${e.message}"; endCall() }
    }

    private fun initDecoder() {
        try {
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS).apply {
                // Compressed input up to 2048 bytes per buffer, while the P2P receiver accepts
                // frames of up to 4096 bytes.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048)
            }
            opusDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(fmt, null, null, 0); start()
            }
        } catch (e: Exception) { errorMessage = "\u89e3\u7801\u5668\u521d\u59cb\u5316\u5931\u8d25: ${e.message}"; endCall() }
    }

    private fun startCapture() {
        // Without a context, capture is skipped silently and the call stays up.
        val ctx = context ?: return
        // 再次校验权限
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            errorMessage = "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u901a\u8bdd"
            onPermissionRequired?.invoke()
            endCall("no_permission")
            return
        }
        // The record buffer holds at least four frames (7680 bytes), even when the platform
        // minimum is smaller.
        val bufSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), PCM_BUFFER_BYTES * 4)
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
            )
            audioRecord?.startRecording()
        } catch (e: SecurityException) {
            errorMessage = "\u9ea6\u514b\u98ce\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u65e0\u6cd5\u901a\u8bdd"
            onPermissionRequired?.invoke()
            endCall("no_permission")
            return
        } catch (e: Exception) {
            errorMessage = "\u9ea6\u514b\u98ce\u542f\u52a8\u5931\u8d25: ${e.message}"
            endCall("mic_error")
            return
        }
        // Without an encoder, no capture loop starts; the record opened above is released later by
        // stopAudio.
        val enc = opusEncoder ?: return

        encodeJob = CoroutineScope(Dispatchers.IO).launch {
            // One frame buffer is reused for every read.
            val pcmBuf = ShortArray(FRAME_SAMPLES)
            try {
                while (isActive && state == State.CONNECTED) {
                val ar = audioRecord ?: break
                // 循环阻塞 read() 直到录满一帧
                var off = 0
                // read can return fewer samples than asked, so it loops until 960 are collected. A
                // zero or negative return leaves a partial frame, which is discarded before the
                // outer loop tries again.
                while (off < FRAME_SAMPLES) {
                    val n = ar.read(pcmBuf, off, FRAME_SAMPLES - off)
                    if (n <= 0) break
                    off += n
                }
                if (off < FRAME_SAMPLES) { /* 录满才进编码 */ } else {
                    // Waits up to 10 ms for an input buffer; when none is free, the captured frame
                    // is lost.
                    val idx = enc.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val ibuf = enc.getInputBuffer(idx) ?: continue
                        ibuf.clear()
                        ibuf.asShortBuffer().put(pcmBuf, 0, off)
                        // off is 960 here, so 1920 bytes are queued with a microsecond timestamp
                        // taken from nanoTime.
                        enc.queueInputBuffer(idx, 0, off * 2, System.nanoTime() / 1000, 0)
                        val info = MediaCodec.BufferInfo()
                        while (true) {
                            // A non-blocking drain of every output ready now. A negative index
                            // ends the drain until the next frame.
                            val oidx = enc.dequeueOutputBuffer(info, 0)
                            if (oidx < 0) break
                            val obuf = enc.getOutputBuffer(oidx)
                            // 静音时编码帧不发给对端
                            if (obuf != null && info.size > 0 && !isMuted) {
                                val data = ByteArray(info.size); obuf.get(data)
                                // P2P 已激活走直连，否则走 WS 中转
                                if (p2pActive.get()) p2pSend(data)
                                else wsManager?.sendCallBinary(peerUserId, data)
                            }
                            // Each output buffer is released whether or not its data was sent.
                            enc.releaseOutputBuffer(oidx, false)
                        }
                    }
                }
                }
                } catch (_: Exception) {}
            }
        }

    private fun feedDecoder(opusFrame: ByteArray) {
        // Used both by the decode worker for relay frames and by p2pReceiveLoop for direct frames.
        // The catch keeps one bad frame from stopping either caller.
        val dec = opusDecoder ?: return
        try {
            // If no input buffer frees up within 10 ms, the frame is dropped.
            val idx = dec.dequeueInputBuffer(10_000)
            if (idx < 0) return
            val ibuf = dec.getInputBuffer(idx) ?: return
            ibuf.clear(); ibuf.put(opusFrame)
            dec.queueInputBuffer(idx, 0, opusFrame.size, 0, 0)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val oidx = dec.dequeueOutputBuffer(info, 0)
                if (oidx < 0) break
                val obuf = dec.getOutputBuffer(oidx)
                if (obuf != null && info.size > 0) {
                    var pcm = ByteArray(info.size); obuf.get(pcm)
                    // ENCODING_PCM_16BIT 要求 2 字节对齐，奇数大小的输出直接丢弃
                    if (pcm.size % 2 != 0) { dec.releaseOutputBuffer(oidx, false); continue }
                    // 抖动缓冲：攒满 JITTER_FRAMES 帧后每来一帧写出最早的一帧
                    jitterQueue.addLast(pcm)
                    // Example: decoded frames A, B and C are only queued. When D arrives the queue
                    // holds four, so A is written and B, C and D stay, keeping three frames ahead
                    // of playback. Writes are skipped while toggleSpeaker has cleared the track.
                    if (jitterQueue.size >= JITTER_FRAMES) {
                        jitterQueue.pollFirst()?.let { pcm = it }
                        audioLock.withLock {
                            audioTrack?.write(pcm, 0, pcm.size)
                        }
                    }
                }
                dec.releaseOutputBuffer(oidx, false)
            }
        } catch (_: Exception) {}
    }

    private fun startPlayback() {
        // The track buffer is at least two frames (3840 bytes).
        val bufSize = maxOf(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), PCM_BUFFER_BYTES * 2)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        // 确保新 AudioTrack 尊重 mute 状态
        audioTrack?.run { setVolume(if (isMuted) 0f else 1f); play() }
    }

    // ── 铃声 ─────────────────────────────────────────

    fun startRingtone() {
        try {
            // Stopping first means only one player loops at a time. A null context or an
            // unplayable ringtone is swallowed, and the phone simply stays silent.
            stopRingtone()
            ringtonePlayer = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(context!!, Settings.System.DEFAULT_RINGTONE_URI)
                isLooping = true; prepare(); start()
            }
        } catch (_: Exception) {}
    }

    private fun stopRingtone() {
        // Errors are ignored and the field is cleared in every case, so a repeated stop does
        // nothing.
        try { ringtonePlayer?.stop(); ringtonePlayer?.release() } catch (_: Exception) {}
        ringtonePlayer = null
    }

    // ── 点对点 P2P 直连 ─────────────────────────────────
    // Wi-Fi 下双方交换局域网 ip:端口，IP 末段不大于对端的一方主动 connect，另一方 accept。
    // 直连成功后语音改走 App 内 TCP，否则继续走 WS 中转。

    /** 由 onCallIce 触发：记录对端 ip:port 并尝试直连 */
    fun onPeerP2PInfo(ip: String, port: Int) {
        // A repeated call updates the stored address but does not redial, because p2pTried is
        // already set.
        if (state != State.CONNECTED) return
        peerAddr = ip; peerPort = port
        gotPeerP2P.set(true)
        tryP2PConnect()
    }

    /** 接通后告知对端本机 ip:port */
    private fun sendLocalP2PInfo() {
        // Sends nothing without a peer or without a Wi-Fi IPv4 address, which leaves the call on
        // the relay.
        val pid = peerUserId; if (pid <= 0) return
        val ip = getLocalIpAddress() ?: return; localIp = ip
        wsManager?.sendCallSignal("call_ice", pid, mapOf(
            "local_ip" to ip, "local_port" to P2P_PORT
        ))
    }

    /** 获取本机 WiFi IPv4（取最后一段与对端比较，小号作TCP主动连方） */
    private fun getLocalIpAddress(): String? {
        return try {
            val ctx = context ?: return null
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as? WifiManager ?: return null
            val info = wifi.connectionInfo ?: return null
            // ipAddress stores the first octet in the lowest byte, so 0x1401A8C0 formats as
            // 192.168.1.20. A value of 0 means no address and returns null.
            val ip = info.ipAddress
            if (ip == 0) return null
            "%d.%d.%d.%d".format(ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff)
        } catch (_: Exception) { null }
    }

    /** 起服务监听 P2P 端口；仅接受来自对端信令所报 ip 的连接并激活直连，先到先得 */
    private fun startP2PServer() {
        // Runs on IO because accept blocks. Closing the server from destroy or from the next
        // startP2PServer makes accept throw, which ends this coroutine through the catch.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                p2pServer?.close()
                // Binds the fixed port with a backlog of 1. If binding fails, the catch ends
                // listening, and audio can still go direct by dialing out or stay on the relay.
                val server = ServerSocket(P2P_PORT, 1)
                p2pServer = server
                Log.i(TAG, "P2P server listening :$P2P_PORT")
                while (isActive && !p2pActive.get()) {
                    val cli: Socket = server.accept()
                    // 等待对端 ip 通过信令到达后再核对来源
                    while (isActive && !gotPeerP2P.get() && state == State.CONNECTED) delay(50)
                    if (!p2pActive.get() && isPeerSocket(cli)) {
                        activateP2P(cli)
                        break
                    }
                    try { cli.close() } catch (_: Exception) {}
                    // A rejected connection is closed, and accepting continues while the call is
                    // connected.
                    if (state != State.CONNECTED) break
                }
            } catch (_: Exception) { }
        }
    }

    /** 连接来源是否为信令中对端上报的 ip */
    private fun isPeerSocket(sock: Socket): Boolean {
        // The socket's remote host string must equal the signalled ip exactly.
        val expected = peerAddr ?: return false
        if (!gotPeerP2P.get() || expected.isBlank()) return false
        return sock.inetAddress?.hostAddress == expected
    }

    /** 已获知对端 ip:port 且本机 IP 末段不大于对端时主动连接 */
    private fun tryP2PConnect() {
        if (!gotPeerP2P.get()) return
        if (p2pTried.getAndSet(true)) return
        val ip = peerAddr ?: return; val port = peerPort
        if (ip.isBlank() || port <= 0) return
        p2pConnJob = CoroutineScope(Dispatchers.IO).launch {
            // 大号不连，等对方来连（避免双方同时connect）
            val myLast = localIp?.split(".")?.lastOrNull()?.toIntOrNull() ?: return@launch
            val peerLast = ip.split(".").lastOrNull()?.toIntOrNull() ?: return@launch
            if (myLast > peerLast) return@launch
            try {
                val s = Socket()
                // A 3 s connect timeout. On failure, audio stays on the relay, and because
                // p2pTried stays set there is no retry this call.
                s.connect(InetSocketAddress(ip, port), 3000)
                activateP2P(s)
            } catch (_: Exception) {}
        }
    }

    /**
     * P2P通路建立：服务器接 或 客户连成功 都走这
     */
    private fun activateP2P(sock: Socket) {
        // getAndSet lets only the first of the accepted or dialed sockets win; any later one is
        // closed.
        if (p2pActive.getAndSet(true)) { try { sock.close() } catch (_: Exception) {}; return }
        try {
            p2pSocket = sock
            p2pOut = sock.getOutputStream()
            p2pIn = sock.getInputStream()
            Log.i(TAG, "P2P activated: ${sock.inetAddress}:${sock.port}")
            CoroutineScope(Dispatchers.IO).launch { p2pReceiveLoop() }
        } catch (e: Exception) {
            Log.e(TAG, "activateP2P err", e)
            // After a failure the flag is cleared again, so a later socket can still activate.
            p2pActive.set(false); try { sock.close() } catch (_: Exception) {}
        }
    }

    /** 收对端 opus 帧：4字节大端长度 + payload，循环读满防半包 */
    private suspend fun p2pReceiveLoop() {
        val inp = p2pIn ?: return
        val hdr = ByteArray(4)
        while (p2pActive.get()) {
            try {
                // End of stream or a read error throws, which breaks the loop.
                var h = 0; while (h < 4) { val n = inp.read(hdr, h, 4 - h); if (n <= 0) throw EOFException(); h += n }
                // ByteBuffer reads big-endian by default, so the header 00 00 00 78 means a
                // 120-byte frame. A length outside 1..4096 reads no payload, and the next four
                // bytes are taken as a header.
                val len = ByteBuffer.wrap(hdr).int
                if (len <= 0 || len > 4096) continue
                val buf = ByteArray(len)
                var f = 0; while (f < len) { val n = inp.read(buf, f, len - f); if (n <= 0) throw EOFException(); f += n }
                feedDecoder(buf)
            } catch (_: Exception) { break }
        }
        // P2P 流断开视为对端挂断
        Log.i(TAG, "P2P stream closed, auto hangup")
        if (state == State.CONNECTED) onRemoteEnd()
    }

    /** 发送一帧: 4字节大端长度 + payload */
    private fun p2pSend(opusFrame: ByteArray) {
        if (!p2pActive.get()) return
        try {
            // The header carries the frame length in big-endian order, and each frame is flushed
            // on its own. Write errors are ignored, and that frame is lost.
            val hdr = ByteBuffer.allocate(4).putInt(opusFrame.size).array()
            p2pOut?.apply { write(hdr); write(opusFrame); flush() }
        } catch (_: Exception) {}
    }

    // ── 计时器 ───────────────────────────────────────

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            // waitingSec is local, so each startTimer restarts the 60-second limit.
            var waitingSec = 0
            while (isActive) {
                delay(1000)
                when (state) {
                    State.CONNECTED -> {
                        // Only CONNECTED ticks add to the duration that endCall and onRemoteEnd
                        // report.
                        callDurationSec++
                    }
                    State.CALLING, State.RINGING -> {
                        waitingSec++
                        if (waitingSec >= 60 && state != State.CONNECTED) {
                            errorMessage = "\u5bf9\u65b9\u65e0\u4eba\u63a5\u542c"
                            // 主叫超时走endCall发call_cancel，被叫端走onRemoteEnd免重复发
                            if (isInitiator) endCall("no_answer") else onRemoteEnd()
                            break
                        }
                    }
                    else -> { }
                }
            }
        }
    }

    private fun stopTimer() { timerJob?.cancel(); timerJob = null }

    // ── 音频工具 ─────────────────────────────────────

    private fun requestAudioFocus() {
        // Without a context, nothing changes and audioManager keeps its previous value.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.run {
            audioManager = this
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = isSpeakerOn
            // Transient voice focus. The request is kept in focusRequest so releaseAudioFocus can
            // abandon that same request.
            requestAudioFocus(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build().also { focusRequest = it })
        }
    }

    private fun releaseAudioFocus() {
        // This restores normal mode and turns the speaker off, whatever the last toggle was, and
        // gives back the focus taken at the call's start.
        audioManager?.run { mode = AudioManager.MODE_NORMAL; isSpeakerphoneOn = false; focusRequest?.let { abandonAudioFocusRequest(it) } }
        focusRequest = null
    }

    fun destroy() {
        // endCall sends a signal only for a call still going with a peer set. The stop calls that
        // follow just clear what is already cleared.
        endCall(); stopRingtone(); stopAudio()
        try { p2pServer?.close() } catch (_: Exception) {}
        // Once cleared, a later call can neither signal nor start audio until wsManager and
        // context are set again.
        p2pServer = null; wsManager = null; context = null
    }
}

package com.pelneza.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A is the app (ChatViewModel.connectInit wires its call managers to its WebSocket); B is a second
 * ChatWsManager that records what arrives and answers by hand. Both talk through the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CallManagersTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()

        /** One audio m-line, sending and receiving: B's offer or answer. */
        const val AUDIO_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = ChatViewModel.instance
    private val bFrames = CopyOnWriteArrayList<JSONObject>()
    private lateinit var bWs: ChatWsManager
    private var aId = 0
    private var bId = 0
    private lateinit var aToken: String

    private fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    private fun socket(token: String, onCallEvent: (String, JSONObject) -> Unit): ChatWsManager {
        var open = false
        AuthManager.chatToken = token
        val ws = ChatWsManager(onMessage = {}, onRecalled = {}, onNicknameUpdate = { _, _ -> }, onConnected = { open = true },
            onDisconnected = {}, onCallEvent = onCallEvent)
        ws.connect()
        waitFor("socket open") { open }
        return ws
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun bReceives(type: String): JSONObject {
        waitFor(type) { bFrames.any { it.optString("type") == type } }
        return bFrames.first { it.optString("type") == type }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val suffix = System.nanoTime().toString().takeLast(7)
        val (bTok, b) = register("callb$suffix")
        val (aTok, a) = register("calla$suffix")
        aToken = aTok
        aId = a
        bId = b
        bWs = socket(bTok) { _, j -> bFrames.add(j) }
        // A logs in as the login page leaves it; connectInit hands the WebSocket to the call managers
        AuthManager.chatToken = aTok
        AuthManager.chatUserId = 0
        vm.setAppContext(app)
        vm.connectInit()
        waitFor("A connected") { vm.connected && AuthManager.chatUserId == aId }
    }

    @After
    fun tearDown() {
        WebRtcCallManager.forceReset()
        GroupCallManager.cleanup()
        vm.logout()
        bWs.destroy()
    }

    @Test
    fun outgoingCallReachesBConnectsOnBsAnswerAndEndsAtB() {
        WebRtcCallManager.startCall(bId, "B")
        val invite = bReceives("call_invite")
        assertEquals(aId, invite.getInt("from_user_id"))
        assertEquals("offer", invite.getString("sdp_type"))
        assertTrue(invite.getString("sdp").contains("m=audio"))

        bWs.sendCallSignal("call_accept", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "answer", "audio_only" to false, "call_type" to "audio"))
        waitFor("A connected with its timer running") {
            WebRtcCallManager.uiState.value == WebRtcCallManager.State.CONNECTED && WebRtcCallManager.callDurationSec >= 2
        }
        bReceives("call_ice")
        assertEquals(1, bFrames.count { it.optString("type") == "call_invite" })

        WebRtcCallManager.toggleMute()
        WebRtcCallManager.endCall()
        assertEquals(aId, bReceives("call_end").getInt("from_user_id"))
        assertEquals(WebRtcCallManager.State.IDLE, WebRtcCallManager.state)
        // the next call must not start with the microphone still muted
        assertFalse((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute)
    }

    @Test
    fun incomingCallFromBRingsAAndAsRejectReachesB() {
        bWs.sendCallSignal("call_invite", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "offer", "call_type" to "audio"))
        waitFor("A ringing") { WebRtcCallManager.uiState.value == WebRtcCallManager.State.RINGING }
        assertEquals(bId, WebRtcCallManager.currentPeerId())

        WebRtcCallManager.endCall("reject")
        assertEquals("reject", bReceives("call_reject").getString("reason"))
    }

    @Test
    fun groupInviteReachesBAndBsAcceptUpdatesAsMembers() {
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId)) }
        GroupCallManager.startCall(gid, "call group", "free", listOf(bId))
        val active = bReceives("group_call_active")
        assertEquals(aId, active.getInt("owner_id"))
        assertEquals(bId, active.getJSONArray("target_uids").getInt(0))
        waitFor("A's session id") { GroupCallManager.sessionId == active.getString("session_id") }

        bWs.sendRawJson(JSONObject().put("type", "group_call_accept").put("session_id", active.getString("session_id")))
        waitFor("B active in A's members") { GroupCallManager.members[bId]?.status == "active" }
        assertEquals(aId, bReceives("group_call_offer").getInt("from_user_id"))
        GroupCallManager.endCall()
    }
}

package com.pelneza.app

import android.Manifest
import android.app.Application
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
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * A is the app (ChatViewModel.connectInit wires its call managers to its WebSocket); B is a second
 * ChatWsManager that records what arrives and answers by hand. Both talk through the stand-in server.
 */
abstract class CallTestBase {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()

        /** One audio m-line, sending and receiving: B's offer or answer. */
        const val AUDIO_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
    }

    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val vm = ChatViewModel.instance
    protected val bFrames = CopyOnWriteArrayList<JSONObject>()
    protected lateinit var bWs: ChatWsManager
    protected var aId = 0
    protected var bId = 0
    protected lateinit var aToken: String
    protected lateinit var bToken: String
    protected lateinit var suffix: String

    protected fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    protected fun socket(token: String, onCallEvent: (String, JSONObject) -> Unit): ChatWsManager {
        var open = false
        AuthManager.chatToken = token
        val ws = ChatWsManager(onMessage = {}, onRecalled = {}, onNicknameUpdate = { _, _ -> }, onConnected = { open = true },
            onDisconnected = {}, onCallEvent = onCallEvent)
        ws.connect()
        waitFor("socket open") { open }
        return ws
    }

    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    protected fun bReceives(type: String): JSONObject {
        waitFor(type) { bFrames.any { it.optString("type") == type } }
        return bFrames.first { it.optString("type") == type }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        suffix = System.nanoTime().toString().takeLast(7)
        val (bTok, b) = register("callb$suffix")
        val (aTok, a) = register("calla$suffix")
        aToken = aTok
        bToken = bTok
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
        // A's closed socket reports its end through the holder's callbacks, which by then may be the next test's login:
        // arriving after that login's socket opened, it would mark it disconnected. The close takes a few milliseconds.
        Thread.sleep(500)
    }
}

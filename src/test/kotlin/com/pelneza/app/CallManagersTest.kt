/*
 * Drives the app's call managers directly, with a second socket B answering: CallManager's relay
 * call, WebRtcCallManager's one-to-one calls and GroupCallManager's group calls. Each test sends
 * frames as B with sendCallSignal or sendRawJson, then reads what reaches B through bReceives. The
 * base class's setUp registers both users and connects A before every test, and its tearDown
 * resets the managers. relayCall also points CallManager at A's context and socket, and ends its
 * call afterwards. Ring timeouts are reached by idling the Robolectric main looper forward, while
 * frames crossing the network are waited for by polling in real time.
 */
package com.pelneza.app

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.pelneza.app.call.CallManager
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallManagersTest : CallTestBase() {
    /**
     * AUDIO_SDP with a second, video m-line appended that sends and receives. Tests decide whether
     * A sends its camera by checking the text after "m=video" in A's SDP for a=sendrecv.
     */
    private val avSdp = AUDIO_SDP + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
    /**
     * A getter, so each access asks the current test's application for its audio service; the
     * shadow of that service records focus requests.
     */
    private val audioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** The relay voice-call manager on A's context and socket; its ENDED screen returns to IDLE after 3 s. */
    private fun relayCall(block: () -> Unit) {
        // CallManager is wired by hand here: it gets A's application context and reuses the socket
        // connectInit gave WebRtcCallManager, so its frames reach B like the other managers'
        // frames.
        CallManager.context = app
        CallManager.wsManager = WebRtcCallManager.wsManager
        // The finally ends any call a failed assertion left open and idles past the ENDED screen's
        // delay, so CallManager is back in IDLE before the next test.
        try { block() } finally {
            CallManager.endCall()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
    }

    @Test
    fun relayCallNobodyAnswersEndsAfterAMinuteAndASecondHangUpSendsNothing() = relayCall {
        // The invite must reach B before the clock is moved on, or the timeout could fire before
        // anything was sent.
        CallManager.startCall(bId, "B")
        bReceives("call_invite")
        // 61 seconds of looper time passes the one-minute ring limit without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(CallManager.State.ENDED, CallManager.state)
        assertEquals("对方无人接听", CallManager.errorMessage)
        // the focus taken for the call goes back to the other apps
        assertTrue(shadowOf(audioManager).lastAbandonedAudioFocusRequest != null)
        // The timeout itself tells B, with call_cancel.
        bReceives("call_cancel")
        // the hang-up pressed again on the end screen
        CallManager.endCall()
        // A real-time pause gives any second cancel frame time to pass through the server to B
        // before the count.
        Thread.sleep(1000)
        // Exactly one cancel: the timeout's. The endCall on the ENDED screen adds none.
        assertEquals(1, bFrames.count { it.optString("type") == "call_cancel" })
    }

    @Test
    fun relayCallAcceptedWithoutMicrophoneStaysEnded() = relayCall {
        // With the microphone denied, accepting cannot start audio, so the call goes to ENDED
        // instead of connecting, and B is told with call_end.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        CallManager.onIncomingCall(bId, "B")
        CallManager.acceptCall()
        assertEquals(CallManager.State.ENDED, CallManager.state)
        assertEquals("需要麦克风权限才能通话", CallManager.errorMessage)
        bReceives("call_end")
    }

    @Test
    fun cameraTurnedOnInAVideoCallAnsweredAsVoiceGoesOut() {
        // B offers a video call whose SDP carries both an audio and a video m-line.
        bWs.sendCallSignal("call_invite", aId, mapOf("sdp" to avSdp, "sdp_type" to "offer", "call_type" to "video"))
        waitFor("A ringing") { WebRtcCallManager.uiState.value == WebRtcCallManager.State.RINGING }
        // A answers as voice only, which its accept frame reports as audio_only true.
        WebRtcCallManager.acceptCallAsAudio()
        assertTrue(bReceives("call_accept").getBoolean("audio_only"))
        waitFor("A connected") { WebRtcCallManager.state == WebRtcCallManager.State.CONNECTED }
        // Turning the camera on later renegotiates: A's next call_data carries SDP whose video
        // section now sends.
        WebRtcCallManager.enableVideoInCall()
        assertTrue(bReceives("call_data").getString("sdp").substringAfter("m=video").contains("a=sendrecv"))
    }
    @Test
    fun outgoingCallReachesBConnectsOnBsAnswerAndEndsAtB() {
        WebRtcCallManager.startCall(bId, "B")
        val invite = bReceives("call_invite")
        // The invite names A as sender, is an SDP offer and carries an audio m-line.
        assertEquals(aId, invite.getInt("from_user_id"))
        assertEquals("offer", invite.getString("sdp_type"))
        assertTrue(invite.getString("sdp").contains("m=audio"))

        // B answers with the audio-only SDP, and audio_only false with call_type audio marks a
        // plain voice answer.
        bWs.sendCallSignal("call_accept", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "answer", "audio_only" to false, "call_type" to "audio"))
        // Both conditions must hold: the UI shows CONNECTED and the duration counter has reached
        // at least 2, so the timer is known to tick after connecting.
        waitFor("A connected with its timer running") {
            WebRtcCallManager.uiState.value == WebRtcCallManager.State.CONNECTED && WebRtcCallManager.callDurationSec >= 2
        }
        // Once connected, A's ICE candidates reach B too.
        bReceives("call_ice")
        // Connecting must not resend the invite.
        assertEquals(1, bFrames.count { it.optString("type") == "call_invite" })

        // Mute is switched on before hanging up, so the check below shows that endCall restores
        // the microphone.
        WebRtcCallManager.toggleMute()
        WebRtcCallManager.endCall()
        assertEquals(aId, bReceives("call_end").getInt("from_user_id"))
        // WebRtcCallManager is already IDLE when endCall returns.
        assertEquals(WebRtcCallManager.State.IDLE, WebRtcCallManager.state)
        // the next call must not start with the microphone still muted
        assertFalse((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute)
    }

    @Test
    fun outgoingCallOnTheStartedAppKeepsRingingAcrossIdles() {
        // The whole app runs here: MainActivity is launched, and its home text is awaited before
        // calling, so the call screen is drawn over the started app.
        DeviceScreen.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            DeviceScreen.waitForText("通讯录")
            WebRtcCallManager.startCall(bId, "B")
            DeviceScreen.waitForText("正在呼叫…")
            // the call screen's pulse animation must not run the clock on to the 60 s ring timeout
            repeat(5) { DeviceScreen.idle(2_000) }
            // After the idles the manager must still be CALLING and the calling text still on
            // screen.
            assertEquals(WebRtcCallManager.State.CALLING, WebRtcCallManager.state)
            assertTrue(DeviceScreen.has("正在呼叫…"))
        }
    }

    @Test
    fun incomingCallFromBRingsAAndAsRejectReachesB() {
        bWs.sendCallSignal("call_invite", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "offer", "call_type" to "audio"))
        waitFor("A ringing") { WebRtcCallManager.uiState.value == WebRtcCallManager.State.RINGING }
        // The ringing manager records B as its peer.
        assertEquals(bId, WebRtcCallManager.currentPeerId())

        // endCall with a reason sends call_reject instead of call_end, and passes the reason on to
        // B.
        WebRtcCallManager.endCall("reject")
        assertEquals("reject", bReceives("call_reject").getString("reason"))
    }

    @Test
    fun groupInviteReachesBAndBsAcceptUpdatesAsMembers() {
        // createGroup suspends, so runBlocking makes the test wait for the group's id.
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId)) }
        // Free mode with B as the only target. B's group_call_active names A as owner and B as the
        // first target.
        GroupCallManager.startCall(gid, "call group", "free", listOf(bId))
        val active = bReceives("group_call_active")
        assertEquals(aId, active.getInt("owner_id"))
        assertEquals(bId, active.getJSONArray("target_uids").getInt(0))
        // A learns its session id from the server asynchronously, so the test waits until it
        // equals the one B was sent.
        waitFor("A's session id") { GroupCallManager.sessionId == active.getString("session_id") }

        // B accepts with the session id alone; A then marks B active.
        bWs.sendRawJson(JSONObject().put("type", "group_call_accept").put("session_id", active.getString("session_id")))
        waitFor("B active in A's members") { GroupCallManager.members[bId]?.status == "active" }
        // After B joins, A opens the media with an offer addressed from A.
        assertEquals(aId, bReceives("group_call_offer").getInt("from_user_id"))
        // The speaker is switched before ending, so the assertion below checks that endCall puts
        // the audio mode back to normal.
        GroupCallManager.toggleSpeaker()
        GroupCallManager.endCall()
        // the speaker toggle's communication mode ends with the call
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun aRingingMemberKeepsRingingAsAnotherJoins() {
        // A third user C gets its own socket, whose call events are ignored.
        val (cTok, cId) = register("callc$suffix")
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId, cId)) }
        val cWs = socket(cTok) { _, _ -> }
        // socket() left C's token in AuthManager, so A's token is put back for anything that reads
        // it later.
        AuthManager.chatToken = aToken
        bWs.sendRawJson(JSONObject().put("type", "group_call_invite").put("group_id", gid).put("mode", "free").put("call_type", "audio"))
        waitFor("A ringing") { GroupCallManager.uiState.value == GroupCallManager.State.RINGING }
        // C accepts while A is still ringing.
        cWs.sendRawJson(JSONObject().put("type", "group_call_accept").put("session_id", GroupCallManager.sessionId))
        waitFor("C active at A") { GroupCallManager.members[cId]?.status == "active" }
        // One more looper pass lets any effect of C's join land before checking that A still
        // rings.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GroupCallManager.State.RINGING, GroupCallManager.uiState.value)
        cWs.destroy()
    }

    @Test
    fun videoInviteeAcceptingAsVoiceSendsNoCamera() {
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId)) }
        bWs.sendRawJson(JSONObject().put("type", "group_call_invite").put("group_id", gid).put("mode", "free").put("call_type", "video"))
        // The test waits for the preview, so the audio-only accept below has a camera that it must
        // not send.
        waitFor("A ringing with its preview") {
            GroupCallManager.uiState.value == GroupCallManager.State.RINGING && GroupCallManager.localVideoReady.value
        }
        // Read before accepting; B's offer below is addressed to this session.
        val sid = GroupCallManager.sessionId
        GroupCallManager.acceptInvite(audioOnly = true)
        // A's acceptance reaches B as a member update.
        bReceives("group_call_member_update")
        // B offers audio and video; A's answer must leave its video section not sending.
        bWs.sendRawJson(JSONObject().put("type", "group_call_offer").put("session_id", sid).put("to_uid", aId).put("sdp", avSdp))
        assertFalse(bReceives("group_call_answer").getString("sdp").substringAfter("m=video").contains("a=sendrecv"))
    }

    @Test
    fun aMemberWhoLeftAGroupCallThatGoesOnRingsForTheGroupsNextCall() {
        // C is invited too but never connects, so after A leaves the call still has an invited
        // member.
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId, register("callc$suffix").second)) }
        // The same invite frame is reused later to start the second call.
        val invite = JSONObject().put("type", "group_call_invite").put("group_id", gid).put("mode", "free").put("call_type", "audio")
        bWs.sendRawJson(invite)
        waitFor("A ringing") { GroupCallManager.uiState.value == GroupCallManager.State.RINGING }
        // The first call's session, used to end that call and to tell the second call apart from
        // it.
        val sid = GroupCallManager.sessionId
        GroupCallManager.acceptInvite()
        waitFor("A active") { GroupCallManager.members[aId]?.status == "active" }
        GroupCallManager.leaveCall()
        // the call goes on between B and the still invited C; B ends it once A is gone, then calls the group again
        waitFor("A's leave at B") { bFrames.any { it.optString("type") == "group_call_member_update" && it.getInt("joined_uid") == 0 } }
        bWs.sendRawJson(JSONObject().put("type", "group_call_end").put("session_id", sid))
        bWs.sendRawJson(invite)
        // A rings again only under a new session id, which shows A was not left tied to the first
        // call.
        waitFor("A ringing for the next call") { GroupCallManager.uiState.value == GroupCallManager.State.RINGING && GroupCallManager.sessionId != sid }
    }
}

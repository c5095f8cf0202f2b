package com.pelneza.app

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ActivityScenario
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.network.ChatApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallManagersTest : CallTestBase() {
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
    fun outgoingCallOnTheStartedAppKeepsRingingAcrossIdles() {
        DeviceScreen.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            DeviceScreen.waitForText("通讯录")
            WebRtcCallManager.startCall(bId, "B")
            DeviceScreen.waitForText("正在呼叫…")
            // the call screen's pulse animation must not run the clock on to the 60 s ring timeout
            repeat(5) { DeviceScreen.idle(2_000) }
            assertEquals(WebRtcCallManager.State.CALLING, WebRtcCallManager.state)
            assertTrue(DeviceScreen.has("正在呼叫…"))
        }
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

    @Test
    fun aMemberWhoLeftAGroupCallThatGoesOnRingsForTheGroupsNextCall() {
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId, register("callc$suffix").second)) }
        val invite = JSONObject().put("type", "group_call_invite").put("group_id", gid).put("mode", "free").put("call_type", "audio")
        bWs.sendRawJson(invite)
        waitFor("A ringing") { GroupCallManager.uiState.value == GroupCallManager.State.RINGING }
        val sid = GroupCallManager.sessionId
        GroupCallManager.acceptInvite()
        waitFor("A active") { GroupCallManager.members[aId]?.status == "active" }
        GroupCallManager.leaveCall()
        // the call goes on between B and the still invited C; B ends it once A is gone, then calls the group again
        waitFor("A's leave at B") { bFrames.any { it.optString("type") == "group_call_member_update" && it.getInt("joined_uid") == 0 } }
        bWs.sendRawJson(JSONObject().put("type", "group_call_end").put("session_id", sid))
        bWs.sendRawJson(invite)
        waitFor("A ringing for the next call") { GroupCallManager.uiState.value == GroupCallManager.State.RINGING && GroupCallManager.sessionId != sid }
    }
}

/*
 * Drives the Compose call screens while B answers from its own socket. The screens covered are the
 * one-to-one CallScreen, laid over a private chat room or shown alone; the friend page, reached
 * through the app's nav graph; and the GroupCallScreen. Each test taps buttons found by content
 * description or text, checks which frame arrives at B, sends B's reply, and waits with shows
 * until the expected text or timer appears. Each call screen is composed only while its manager's
 * uiState is not IDLE, so the tests see the screens appear and go away the way they do over the
 * app.
 */
package com.pelneza.app

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.navigation.ChatNavGraph
import com.pelneza.app.ui.navigation.Screen
import com.pelneza.app.ui.screens.CallScreen
import com.pelneza.app.ui.screens.ChatRoomScreen
import com.pelneza.app.ui.screens.GroupCallScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The call screens as MainActivity lays them over the app, A against B on a second ChatWsManager. */
@RunWith(RobolectricTestRunner::class)
class CallScreensTest : CallTestBase() {
    /**
     * Composes content on a Robolectric host without launching an activity.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * Polls for up to 30 seconds until at least one node matches, and fails with waitUntil's
     * timeout otherwise.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Substring matching, so texts that also carry a name or a duration still match.
     */
    private fun shows(text: String) = shows(hasText(text, substring = true))
    private val avSdp = AUDIO_SDP + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
    /**
     * Matches a text that is exactly 00:01 to 00:09, for example 00:03. 00:00 does not match, so a
     * match shows the timer has started counting.
     */
    private val timer = SemanticsMatcher("call timer") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("00:0[1-9]").matches(it.text) } == true }

    /** A's private chat with B under the call overlay, as MainActivity lays it; A taps the voice (or video) call. */
    private fun callBFromTheChatRoom(choice: String = "语音通话") {
        // beginPrivateChat completes asynchronously, so the group id is read only once
        // currentGroup is the private chat.
        vm.beginPrivateChat(bId)
        waitFor("the private chat") { vm.currentGroup?.isPrivate == true }
        val gid = vm.currentGroup!!.id
        rule.setContent {
            Box {
                ChatRoomScreen(vm, gid, isPrivate = true, onBack = {})
                // The call screen covers the room only while a call is in progress. Its end
                // callback turns ENDED into IDLE, which removes the screen.
                if (WebRtcCallManager.uiState.value != WebRtcCallManager.State.IDLE) CallScreen(onCallEnded = {
                    if (WebRtcCallManager.uiState.value == WebRtcCallManager.State.ENDED) WebRtcCallManager.uiState.value = WebRtcCallManager.State.IDLE
                })
            }
        }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("视频通话").performClick()
        // onLast takes the last node carrying the choice's text, because the menu entry just
        // tapped can have the same text as the video choice.
        rule.onAllNodesWithText(choice).onLast().performClick()
        shows("正在呼叫…")
    }

    @Test
    fun callFromTheChatRoomConnectsSwitchesToVideoAndEndsWithItsRecord() {
        callBFromTheChatRoom()
        // A voice call from the chat room invites with call_type audio.
        assertEquals("audio", bReceives("call_invite").getString("call_type"))

        bWs.sendCallSignal("call_accept", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "answer", "audio_only" to false, "call_type" to "audio"))
        // The ticking timer shows that the call connected.
        shows(timer)

        // Switching to video first asks B with call_switch_request. A sends its renegotiation
        // offer only after B's call_switch_accept.
        rule.onNodeWithContentDescription("转视频").performClick()
        assertEquals("video", bReceives("call_switch_request").getString("target"))
        bWs.sendCallSignal("call_switch_accept", aId, mapOf("target" to "video"))
        val offer = bReceives("call_data")
        // A's camera goes out: the video m-line of the renegotiation offer sends
        assertTrue(offer.getString("sdp_type") == "offer" && offer.getString("sdp").substringAfter("m=video").contains("a=sendrecv"))
        // B answers with the two-line SDP, after which the screen shows the switch-back label.
        bWs.sendCallSignal("call_data", aId, mapOf("sdp" to avSdp, "sdp_type" to "answer", "renegotiate" to true))
        shows("转语音")

        // Hanging up sends call_end and leaves a call record in the chat, whose text is matched
        // next.
        rule.onNodeWithContentDescription("挂断").performClick()
        bReceives("call_end")
        shows("视频通话 通话时长")
        // Once the manager is IDLE the overlay is gone, so the switch button must no longer exist.
        rule.waitUntil(10_000) { WebRtcCallManager.uiState.value == WebRtcCallManager.State.IDLE }
        rule.onNodeWithText("转语音").assertDoesNotExist()
    }

    @Test
    fun videoCallFromTheChatRoomSendsAsCameraOnceConnected() {
        callBFromTheChatRoom("视频通话")
        // Choosing video from the sheet invites with call_type video.
        assertEquals("video", bReceives("call_invite").getString("call_type"))
        // B answers with audio-only SDP. A, as caller, then renegotiates to add its camera.
        bWs.sendCallSignal("call_accept", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "answer", "audio_only" to false, "call_type" to "video"))
        // connected, the caller upgrades: its renegotiation offer sends A's camera
        val offer = bReceives("call_data")
        // The empty default makes a missing video section fail the contains check, where
        // substringAfter alone would return the whole SDP and could match its audio a=sendrecv.
        assertTrue(offer.getBoolean("renegotiate") && offer.getString("sdp").substringAfter("m=video", "").contains("a=sendrecv"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // the call card lies below the default 470dp
    fun aFriendsPageCallsThatFriendBeforeAnyPrivateChatIsListed() {
        // A and B become friends first: B accepts the request A sent to B's username, so B's
        // friend page exists without any private chat.
        runBlocking { ChatApiClient.acceptFriendRequest(bToken, ChatApiClient.sendFriendRequest(aToken, "callb$suffix")) }
        // The nav graph starts at B's friend detail route instead of the home screen.
        rule.setContent { val nav = rememberNavController(); NavHost(nav, Screen.FriendDetail.routeWith(bId)) { ChatNavGraph(nav) } }
        shows("callb$suffix")
        rule.onNodeWithText("语音通话").performClick()
        assertEquals("audio", bReceives("call_invite").getString("call_type"))
    }

    @Test
    fun hangingUpWhileRingingCancelsAndTheRecordSaysCancelled() {
        callBFromTheChatRoom()
        // Hanging up before B answers sends call_cancel instead of call_end, and the chat record
        // shows the cancelled text.
        rule.onNodeWithContentDescription("挂断").performClick()
        bReceives("call_cancel")
        shows("语音通话 已取消")
    }

    @Test
    fun incomingCallFromBConnectsOnAcceptAndAAcceptsBsSwitchToVideo() {
        // Only the call screen is composed; it appears once B's invite makes A ring.
        rule.setContent { if (WebRtcCallManager.uiState.value != WebRtcCallManager.State.IDLE) CallScreen(onCallEnded = {}) }
        bWs.sendCallSignal("call_invite", aId, mapOf("sdp" to AUDIO_SDP, "sdp_type" to "offer", "call_type" to "audio"))
        shows("邀请你语音通话")
        rule.onNodeWithContentDescription("接听").performClick()
        // Answering from the screen accepts with audio, so audio_only is false.
        assertEquals(false, bReceives("call_accept").getBoolean("audio_only"))
        shows(timer)

        // B asks to switch. A's screen shows the request, and its accept button sends
        // call_switch_accept.
        bWs.sendCallSignal("call_switch_request", aId, mapOf("target" to "video"))
        shows("对方请求将当前通话切换为视频通话")
        rule.onNodeWithText("接受").performClick()
        assertEquals("video", bReceives("call_switch_accept").getString("target"))
        // B sends the renegotiation offer, and A's answer must send video.
        bWs.sendCallSignal("call_data", aId, mapOf("sdp" to avSdp, "sdp_type" to "offer", "renegotiate" to true))
        // A answers with its camera attached
        assertTrue(bReceives("call_data").getString("sdp").substringAfter("m=video").contains("a=sendrecv"))
    }

    @Test
    fun groupInviteFromBShowsTheInviteAndAcceptShowsTheMemberTiles() {
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId)) }
        rule.setContent { if (GroupCallManager.uiState.value != GroupCallManager.State.IDLE) GroupCallScreen(onCallEnded = {}) }
        // Invite mode with A as the explicit target; the ringing text names B's username.
        bWs.sendRawJson(JSONObject().put("type", "group_call_invite").put("group_id", gid).put("mode", "invite")
            .put("call_type", "audio").put("target_uids", JSONArray().put(aId)))
        shows("callb$suffix 邀请你加入群语音通话")
        rule.onNodeWithContentDescription("接听").performClick()
        assertEquals(aId, bReceives("group_call_member_update").getInt("joined_uid"))
        // Waits until no node still carries the waiting text. Then both users' tiles and the leave
        // button must be present.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("等待接听")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("calla$suffix").assertExists()
        rule.onNodeWithText("callb$suffix").assertExists()
        rule.onNodeWithContentDescription("离开").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // a phone's height: the default 470dp leaves the tiles no room to tap
    fun ownerMuteShowsOnTheMembersTile() {
        val gid = runBlocking { ChatApiClient.createGroup(aToken, "call group", listOf(bId)) }
        rule.setContent { if (GroupCallManager.uiState.value != GroupCallManager.State.IDLE) GroupCallScreen(onCallEnded = {}) }
        // A starts a free call as owner. B's accept then brings up the mute action on B's tile.
        GroupCallManager.startCall(gid, "call group", "free", listOf(bId))
        val sid = bReceives("group_call_active").getString("session_id")
        waitFor("A's session id") { GroupCallManager.sessionId == sid }
        bWs.sendRawJson(JSONObject().put("type", "group_call_accept").put("session_id", sid))
        shows("禁言")
        rule.onNodeWithText("禁言").performClick()
        // The mute frame is addressed to B. The tile then shows the muted text and the unmute
        // action.
        assertEquals(bId, bReceives("group_call_mute").getInt("to_uid"))
        shows("已被禁言")
        rule.onNodeWithText("解除禁言").assertExists()
    }
}

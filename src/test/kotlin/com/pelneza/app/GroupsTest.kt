/*
 * Each test registers fresh users on the server that StandInServer starts, builds friendships and
 * groups directly through ChatApiClient, and then points AuthManager at one of them so the app's
 * screens act as that user. The test drives a screen through the compose rule and checks the
 * outcome on the server using the other users' tokens, or through ChatWsManager events.
 * ChatViewModel.instance is shared across tests, so each test ends by logging it out. until()
 * idles the Robolectric main looper on every poll so that results posted there keep progressing
 * while the test waits.
 */
package com.pelneza.app

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.model.Conversation
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.ui.screens.CreateGroupScreen
import com.pelneza.app.ui.screens.GroupAdminScreen
import com.pelneza.app.ui.screens.GroupDetailScreen
import com.pelneza.app.ui.screens.GroupManageScreen
import com.pelneza.app.ui.screens.JoinRequestsScreen
import com.pelneza.app.ui.screens.PrivateChatInfoScreen
import com.pelneza.app.ui.screens.TransferOwnerScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app plays A (the group owner); the other members are played with ChatApiClient and their own tokens. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    /**
     * Compositions run on a StandardTestDispatcher, so progress comes from the rule's waits plus
     * the main-looper idling inside until().
     */
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())
    /**
     * A shared singleton, so its loaded groups and members carry over between tests unless
     * tearDown's logout clears them.
     */
    private val vm = ChatViewModel.instance
    /**
     * The last seven digits of nanoTime make usernames unique across tests and runs, for example
     * "ca" + "4821093" becomes "ca4821093".
     */
    private val s = System.nanoTime().toString().takeLast(7)

    private class User(val name: String, val token: String, val id: Int)

    /**
     * Registers the user with password pw and keeps the token and id from the server's response.
     */
    private fun user(tag: String): User = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", "$tag$s").put("password", "pw"))
        User("$tag$s", r.getString("token"), r.getJSONObject("user").getInt("id"))
    }

    /**
     * Screens and the view model authenticate with whatever AuthManager holds, so this switches
     * which user the app plays.
     */
    private fun asApp(u: User) {
        AuthManager.chatToken = u.token
        AuthManager.chatUserId = u.id
    }

    /**
     * Creates the group as owner with the given members and returns its id.
     */
    private fun group(owner: User, vararg members: User): Int =
        runBlocking { ChatApiClient.createGroup(owner.token, "群$s", members.map { it.id }) }

    /**
     * Each poll idles the main looper before checking, within a 10 s limit.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    @After
    fun tearDown() = vm.logout()

    @Test
    fun createdGroupIsSeenByAllThree() {
        val (a, b, c) = listOf(user("ca"), user("cb"), user("cc"))
        runBlocking {
            for (f in listOf(b, c)) {
                ChatApiClient.sendFriendRequest(a.token, f.name)
                // A fresh user has exactly one pending request, the one just sent, so first()
                // accepts a's request.
                ChatApiClient.acceptFriendRequest(f.token, ChatApiClient.fetchFriendRequests(f.token).first().id)
            }
        }
        asApp(a)
        var created: Int? = null
        rule.setContent { CreateGroupScreen(viewModel = vm, onBack = {}, onCreated = { gid, _ -> created = gid }) }
        // The friend list loads asynchronously; the test waits for c, the second friend, before
        // tapping names.
        until { vm.friends.any { it.id == c.id } }
        rule.onNodeWithText(b.name).performClick()
        rule.onNodeWithText(c.name).performClick()
        // The button label carries the selection count, which is 2 after tapping b and c.
        rule.onNodeWithText("完成(2)").performClick()
        until { created != null }
        // Both the creation callback and the view model's group list must reflect the new group
        // before the members are checked.
        until { vm.groups.any { it.id == created } }
        for (u in listOf(b, c)) assertTrue(runBlocking { ChatApiClient.fetchGroups(u.token) }.any { it.id == created })
    }

    @Test
    fun renameAndAnnouncementReachMembers() {
        val (a, b) = listOf(user("ra"), user("rb"))
        val gid = group(a, b)
        asApp(a)
        rule.setContent { GroupDetailScreen(vm, gid, "", {}, {}, {}) }
        // The test waits until the group detail has loaded with a as owner before editing.
        until { vm.groupOwnerId == a.id }
        rule.onNodeWithText("群聊名称").performClick()
        // The dialog's only text field is cleared before typing, so the new name replaces the old
        // one.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("新群名")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("群公告").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("周五聚餐")
        rule.onNodeWithText("确定").performClick()
        // The server is queried as b, a member, to show that both changes reached other users.
        until {
            val g = runBlocking { ChatApiClient.getGroupSettings(b.token, gid) }.getJSONObject("data").getJSONObject("group")
            g.getString("name") == "新群名" && g.getString("announcement") == "周五聚餐"
        }
    }

    @Test
    fun ownerMakesMemberAnAdmin() {
        val (a, b) = listOf(user("aa"), user("ab"))
        val gid = group(a, b)
        asApp(a)
        rule.setContent { GroupAdminScreen(viewModel = vm, groupId = gid, onBack = {}) }
        until { vm.members.any { it.id == b.id } }
        rule.onNodeWithText("添加成员").performClick()
        rule.onNodeWithText(b.name).performClick()
        rule.onNodeWithText("确定").performClick()
        // b's role must read admin when the detail is fetched with b's own token.
        until { runBlocking { ChatApiClient.fetchGroupDetail(b.token, gid) }.first.any { it.id == b.id && it.role == "admin" } }
    }

    @Test
    fun approvalModeTurnsMembersInviteIntoRequestTheOwnerApproves() {
        val (a, c, d) = listOf(user("ja"), user("jc"), user("jd"))
        val gid = group(a, c)
        asApp(a)
        rule.setContent {
            var requests by remember { mutableStateOf(false) }
            if (!requests) GroupManageScreen(viewModel = vm, groupId = gid, onBack = {}, onTransfer = {}, onManageAdmins = {}, onJoinRequests = { requests = true })
            else JoinRequestsScreen(viewModel = vm, groupId = gid, onBack = {})
        }
        until { vm.members.any { it.id == c.id } }
        // the screen reads the current invite mode after the members; a tap before that answer would be overwritten
        val settled = System.currentTimeMillis() + 1_000
        // Polling wall time through until() keeps the looper running for that second instead of
        // blocking it.
        until { System.currentTimeMillis() > settled }
        // The first toggleable node on this screen is taken as the invite-approval switch.
        rule.onAllNodes(isToggleable())[0].performClick()
        until { runBlocking { ChatApiClient.getGroupSettings(a.token, gid) }.getJSONObject("data").getJSONObject("group").getString("invite_mode") == "approval" }
        // A plain member invites d; in approval mode this must create a request rather than add d.
        runBlocking { ChatApiClient.inviteMembers(c.token, gid, listOf(d.id)) }
        assertFalse(runBlocking { ChatApiClient.fetchGroupDetail(a.token, gid) }.first.any { it.id == d.id })
        until { rule.onAllNodesWithText("进群申请").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("进群申请").performClick()
        until { rule.onAllNodesWithText(d.name).fetchSemanticsNodes().isNotEmpty() }
        // Approving the request must put the group in d's own group list.
        rule.onNodeWithText("通过").performClick()
        until { runBlocking { ChatApiClient.fetchGroups(d.token) }.any { it.id == gid } }
    }

    @Test
    fun kickedMembersClientSeesTheGroupGone() {
        val (a, c) = listOf(user("ka"), user("kc"))
        val gid = group(a, c)
        // WebSocket callbacks run off the test thread, so a copy-on-write list lets the test read
        // actions while they are being added.
        val cUpdates = CopyOnWriteArrayList<String>()
        var cOpen = false
        // c's credentials are set before connect so the socket is c's; the app is switched to a
        // afterwards.
        asApp(c)
        // Only actions for this group that list c among the affected ids are recorded.
        val cWs = ChatWsManager(onMessage = {}, onRecalled = {}, onNicknameUpdate = { _, _ -> }, onConnected = { cOpen = true }, onDisconnected = {},
            onGroupUpdate = { g, action, ids, _ -> if (g == gid && c.id in ids) cUpdates.add(action) })
        cWs.connect()
        until { cOpen }
        asApp(a)
        rule.setContent { GroupDetailScreen(vm, gid, "", {}, {}, {}) }
        until { vm.groupOwnerId == a.id && vm.members.any { it.id == c.id } }
        // The minus tile opens removal and the second tap confirms it.
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("移出").performClick()
        until { "kick" in cUpdates }
        assertFalse(runBlocking { ChatApiClient.fetchGroups(c.token) }.any { it.id == gid })
        cWs.destroy()
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun settingSwitchTurnsBackWhenTheServerRefusesIt() {
        val (a, c) = listOf(user("ma"), user("mc"))
        val gid = group(a, c)
        asApp(c)
        rule.setContent { GroupDetailScreen(vm, gid, "", {}, {}, {}) }
        until { vm.members.any { it.id == c.id } }
        val settled = System.currentTimeMillis() + 1_000
        until { System.currentTimeMillis() > settled }
        // Removed meanwhile: the server refuses the member's mute
        runBlocking { ChatApiClient.kickMember(a.token, gid, c.id) }
        rule.onAllNodes(isToggleable())[0].performClick()
        until { rule.onAllNodes(isToggleable())[0].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun ownerTransfersToMemberThenLeaves() {
        val (a, b) = listOf(user("ta"), user("tb"))
        val gid = group(a, b)
        asApp(a)
        var left = false
        rule.setContent {
            var transferred by remember { mutableStateOf(false) }
            // Transfer happens first; its onDone swaps in the detail page, whose leave callback
            // sets left.
            if (!transferred) TransferOwnerScreen(viewModel = vm, groupId = gid, onBack = {}, onDone = { transferred = true })
            else GroupDetailScreen(vm, gid, "", { left = true }, {}, {})
        }
        until { vm.members.any { it.id == b.id } }
        rule.onNodeWithText(b.name).performClick()
        rule.onNodeWithText("完成").performClick()
        // The view model must report b as owner before a may leave.
        until { vm.groupOwnerId == b.id }
        rule.onNodeWithText("退出群聊").performClick()
        rule.onNodeWithText("退出").performClick()
        until { left }
        // The third value of the result is not needed here.
        val (members, owner, _) = runBlocking { ChatApiClient.fetchGroupDetail(b.token, gid) }
        assertEquals(b.id, owner)
        assertFalse(members.any { it.id == a.id })
    }

    @Test
    fun privateChatInfoPinsAndClears() {
        val (a, b) = listOf(user("pa"), user("pb"))
        // Creates the one-to-one group between a and b and returns its id.
        val gid = runBlocking { ChatApiClient.createPrivateGroup(a.token, b.id) }
        asApp(a)
        // connectInit needs the application context, and sending waits for connected.
        vm.setAppContext(ApplicationProvider.getApplicationContext<Application>())
        vm.connectInit()
        until { vm.connected }
        vm.openConversation(Conversation(gid, b.name, isPrivate = true, peerUserId = b.id))
        vm.updateInput("在吗")
        vm.sendText()
        until { runBlocking { ChatApiClient.fetchMessages(a.token, gid) }.isNotEmpty() }
        vm.leaveCurrentChat()   // the info page opens above the room, which leaves it
        rule.setContent { PrivateChatInfoScreen(vm, gid) {} }
        // The second toggleable node on the info page is the pin switch.
        rule.onAllNodes(isToggleable())[1].performClick()
        until { vm.conversations.any { it.id == gid && it.pinned } }
        rule.onNodeWithText("清空聊天记录").performClick()
        rule.onNodeWithText("确定").performClick()
        // Clearing must remove the message on the server, checked through a's token.
        until { runBlocking { ChatApiClient.fetchMessages(a.token, gid) }.isEmpty() }
        // back in the room, the cleared message is gone from the cache it loads first
        until { vm.openConversation(Conversation(gid, b.name, isPrivate = true, peerUserId = b.id)); vm.messages.isEmpty() }
    }
}

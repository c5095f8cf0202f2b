/*
 * Tests the contact screens against StandInServer, with ChatViewModel.instance as user A. The
 * other users, B and C, are played by direct ChatApiClient calls with their own tokens. Before
 * each test, login() registers A and B under a new suffix and stores A's token in AuthManager.
 * Each test then composes one screen, drives it through the rule, and checks the result both in
 * the view model and on the server from the other user's side. until() calls waitForIdle on each
 * round, so effects queued on the v2 rule's dispatcher run between checks.
 */
package com.pelneza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.model.Friend
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.AddFriendScreen
import com.pelneza.app.ui.screens.ContactsScreen
import com.pelneza.app.ui.screens.FriendDetailScreen
import com.pelneza.app.ui.screens.FriendRequestScreen
import com.pelneza.app.ui.screens.decodeQr
import com.pelneza.app.ui.screens.handleScanResult
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.QrUtils
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A is the app's user (ChatViewModel and the screens); B and C are played with ChatApiClient. The v2
 * rule runs effects on a dispatcher that resumes them on the main thread, as the app's does.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = ChatViewModel.instance
    /**
     * JUnit builds a new instance for every test, so each test gets its own suffix and fresh
     * accounts.
     */
    private val s = System.nanoTime().toString().takeLast(7)

    private fun register(name: String): Pair<String, Int> = runBlocking {
        // Every account here shares the password "pw"; the function returns the pair (token,
        // user.id).
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /**
     * Sends a request to toName and accepts the first entry in toTok's request list, which is that
     * request when the account has no others.
     */
    private fun befriend(fromTok: String, toTok: String, toName: String) = runBlocking {
        ChatApiClient.sendFriendRequest(fromTok, toName)
        ChatApiClient.acceptFriendRequest(toTok, ChatApiClient.fetchFriendRequests(toTok).first().id)
    }

    /**
     * The ids in the given user's friend list, read from the server.
     */
    private fun friendIds(tok: String) = runBlocking { ChatApiClient.fetchFriends(tok).map { it.id } }

    /** waitForIdle runs the effects and view-model work that the v2 rule queues on its dispatcher. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }

    /**
     * Returns true when at least one node shows exactly this text; it doesn't fail when there are
     * none.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each holds the pair (token, user id) returned by register.
     */
    private lateinit var a: Pair<String, Int>
    private lateinit var b: Pair<String, Int>

    @Before
    fun login() {
        // Called before every test; ensureStarted is expected to leave an already running server
        // alone.
        StandInServer.ensureStarted()
        a = register("ca$s")
        b = register("cb$s")
        // The view model's requests go out as A.
        AuthManager.chatToken = a.first
    }

    @Test
    fun addFriendSearchesAtOnceSendsRequestAndBAcceptsIt() {
        // initialKeyword starts the search as soon as the screen opens, with no typing.
        rule.setContent { AddFriendScreen(vm, {}, initialKeyword = "cb$s") }
        until { shows("账号: cb$s") }
        rule.onNodeWithText("添加").performClick()
        until { shows("已发送好友申请") }
        // single() fails unless B has exactly one request.
        val req = runBlocking { ChatApiClient.fetchFriendRequests(b.first) }.single()
        // The request names its sender, A, and is still pending.
        assertEquals("ca$s" to "pending", req.username to req.status)
        runBlocking { ChatApiClient.acceptFriendRequest(b.first, req.id) }
        // The friends list doesn't change by itself once B accepts, so it is pulled again.
        vm.refreshFriends()
        until { vm.friends.any { it.id == b.second } }
        // B's friend list must contain A and nothing else.
        assertEquals(listOf(a.second), friendIds(b.first))
    }

    @Test
    fun friendRequestScreenAcceptsOneAndRejectsAnother() {
        val c = register("cc$s")
        // B's request goes first, then C's.
        runBlocking { ChatApiClient.sendFriendRequest(b.first, "ca$s"); ChatApiClient.sendFriendRequest(c.first, "ca$s") }
        rule.setContent { FriendRequestScreen(vm, {}, {}) }
        until { vm.friendRequests.size == 2 }
        // newest first: C's request is the first row
        rule.onAllNodes(hasText("接受"))[0].performClick()
        until { shows("已添加") }
        // By now only B's row is left with a reject button.
        rule.onNodeWithText("拒绝").performClick()
        until { shows("已拒绝") }
        // Only C must be among A's friends; the rejected B must not.
        until { vm.friends.map { it.id } == listOf(c.second) }
        assertEquals(listOf(a.second), friendIds(c.first))
        assertEquals(emptyList<Int>(), friendIds(b.first))
    }

    @Test
    fun friendDetailSavesRemarkAndPhone() {
        befriend(a.first, b.first, "cb$s")
        // Only the id is passed in; the screen loads the rest, which is why the wait below looks
        // for B's username.
        rule.setContent { FriendDetailScreen(vm, Friend(id = b.second), {}, {}) }
        until { shows("cb$s") }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("修改备注").performClick()
        // Each field is found by its label text together with the ability to set text.
        rule.onNode(hasSetTextAction() and hasText("备注（昵称）")).performTextReplacement("老B")
        rule.onNode(hasSetTextAction() and hasText("电话")).performTextReplacement("13800000000")
        rule.onNodeWithText("保存").performClick()
        until { vm.friends.any { it.id == b.second && it.remark == "老B" } }
        // The server's stored remark and phone must match what was entered.
        val d = runBlocking { ChatApiClient.getFriendDetail(a.first, b.second).getJSONObject("data") }
        assertEquals("老B" to "13800000000", d.getString("remark") to d.getString("phone"))
        assertTrue(shows("13800000000"))
    }

    @Test
    fun contactCardQrDecodedByScanFindsTheUser() {
        // Encodes the card text as a 400-size QR bitmap, and decodeQr must give back exactly the
        // same string.
        val text = decodeQr(QrUtils.encode("cai:add:cb$s", 400)!!)
        assertEquals("cai:add:cb$s", text)
        var card: Friend? = null
        // The fourth argument receives the Friend that the scanned text resolves to.
        handleScanResult(vm, ApplicationProvider.getApplicationContext(), {}, { card = it }, {}, text)
        until { card != null }
        assertEquals(b.second, card!!.id)
    }

    @Test
    fun contactsLongPressDeletesFriendOnBothSides() {
        // B sends the request and A accepts it, so each is on the other's list.
        befriend(b.first, a.first, "ca$s")
        rule.setContent { ContactsScreen(vm, {}, {}, {}) }
        until { shows("cb$s") }
        rule.onNodeWithText("cb$s").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        // The row must disappear from A's screen.
        until { !shows("cb$s") }
        // B's list on the server is empty too, so the delete took effect on both sides.
        assertEquals(emptyList<Int>(), friendIds(b.first))
    }
}

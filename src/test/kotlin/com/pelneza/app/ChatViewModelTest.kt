/*
 * Checks ChatViewModel, MomentsViewModel and ChatForegroundService against StandInServer, with
 * those app singletons playing B. The peer is played by ChatApiClient calls with A's token and by
 * a ChatWsManager opened through socketOf. loginB puts AuthManager into the post-login state and
 * starts connectInit; the tests then poll the singletons' state with waitFor, which idles the main
 * looper on each round. The singletons outlive each test, so tearDown logs out; the moments test
 * relies on that logout emptying the feed.
 */
package com.pelneza.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.model.Conversation
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.service.ChatForegroundService
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.app.viewmodel.MomentsViewModel
import com.pelneza.standin.StandInServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons (ChatViewModel, MomentsViewModel, the service) play B; A is played with the
 * project's network classes (ChatApiClient with A's token, a second ChatWsManager).
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shared singleton; its state carries over between tests unless logout clears it.
     */
    private val vm = ChatViewModel.instance

    /**
     * Registers with password "pw-<name>" and returns the pair (token, user.id).
     */
    private fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /**
     * Same polling as ChatRoomTest but with a 10 s limit: it idles the main looper, checks again
     * every 20 ms, and fails with the label once the limit passes.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Logs B in as the login page leaves it (chatUserId 0) and runs connectInit. */
    private fun loginB(token: String) {
        AuthManager.chatToken = token
        AuthManager.chatUserId = 0
        vm.setAppContext(app)
        vm.connectInit()
    }

    /** A's own connected socket, played with the project's ChatWsManager. */
    private fun socketOf(token: String, onMessage: (ChatMessage) -> Unit = {}): ChatWsManager {
        // Set just before connect(), so the new socket belongs to the given token's user.
        AuthManager.chatToken = token
        var open = false
        // Incoming messages go to the caller's onMessage; open flips on onConnected, and the
        // function returns only after that.
        return ChatWsManager(onMessage = onMessage, onRecalled = {}, onNicknameUpdate = { _, _ -> },
            onConnected = { open = true }, onDisconnected = {}).also { it.connect(); waitFor("A's socket") { open } }
    }

    @After
    fun tearDown() = vm.logout()

    @Test
    fun connectInitLearnsOwnIdAndLoadsConversations() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, _) = register("ga$s")
        val (bTok, bId) = register("gb$s")
        // Creates a normal group holding B, so B's conversation and group lists both have an entry
        // to find.
        val gid = runBlocking { ChatApiClient.createGroup(aTok, "群$s", listOf(bId)) }
        loginB(bTok)
        // All three must be true in the same poll: B's id learned from 0, the group listed as a
        // conversation, and the group listed among the groups.
        waitFor("own id, conversations and groups") { AuthManager.chatUserId == bId && vm.conversations.any { it.id == gid } && vm.groups.any { it.id == gid } }
        assertTrue(vm.groups.any { it.id == gid })
    }

    @Test
    fun privateTextIsDecryptedNotifiedAndRecalledOnB() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("pa$s")
        val (bTok, bId) = register("pb$s")
        // Collects what reaches A's socket, including B's reply at the end.
        val aGot = CopyOnWriteArrayList<ChatMessage>()
        val aWs = socketOf(aTok) { aGot.add(it) }
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }

        loginB(bTok)
        waitFor("B connected") { vm.connected && AuthManager.chatUserId == bId }
        // connectInit started the service; run it as Android would, with B's app in the background
        val started = shadowOf(app).nextStartedService
        assertEquals(ChatForegroundService::class.java.name, started.component?.className)
        // Notifications only post once POST_NOTIFICATIONS is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would.
        Robolectric.buildService(ChatForegroundService::class.java, started).create().startCommand(0, 1)
        ChatViewModel.setAppForeground(false)
        // Opening the conversation makes vm.messages show this group's messages.
        vm.openConversation(Conversation(gid, "pa$s", isPrivate = true, peerUserId = aId))

        aWs.sendMessage(gid, "text", ChatCrypto.encrypt("你好，B", gid))
        waitFor("B's message") { vm.messages.any { it.senderId == aId } }
        val msg = vm.messages.first { it.senderId == aId }
        // The model keeps the content encrypted; decrypting with the group id gives back A's text.
        assertEquals("你好，B", ChatCrypto.decrypt(msg.content, gid))
        assertFalse(msg.isMine)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The notification shows the decrypted text, which proves the service decrypted the
        // message before notifying.
        waitFor("notification") { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "你好，B" } }

        aWs.recallMessage(msg.id)
        waitFor("recall") { vm.messages.first { it.id == msg.id }.recalled }

        vm.updateInput("收到")
        vm.sendText()
        // B's reply must reach A encrypted with the group id.
        waitFor("A gets B's reply") { aGot.any { it.senderId == bId && ChatCrypto.decrypt(it.content, gid) == "收到" } }
        aWs.destroy()
    }

    @Test
    fun forceReconnectDropsTheOldSocketSilentlyAndKeepsTheNewOne() {
        // The token has to be in AuthManager before the socket connects.
        AuthManager.chatToken = register("fr" + System.nanoTime().toString().takeLast(7)).first
        val opens = AtomicInteger()
        val downs = AtomicInteger()
        val ws = ChatWsManager(onMessage = {}, onRecalled = {}, onNicknameUpdate = { _, _ -> },
            onConnected = { opens.incrementAndGet() }, onDisconnected = { downs.incrementAndGet() })
        ws.connect()
        waitFor("the first socket") { opens.get() == 1 }
        // each dropped socket's end races the next socket's tracking; a few rounds show a lost race
        for (i in 2..10) { ws.forceReconnect(); waitFor("socket $i") { opens.get() == i } }
        // Gives the dropped sockets' close handling time to run before the looper is advanced.
        Thread.sleep(500)
        // past the 5 s after which a reconnect for the dropped socket would run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // More wall-clock time, then one more idle, so any late callback posted to the main thread
        // runs before the counts are read.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // None of the ten dropped sockets may report a disconnect.
        assertEquals(0, downs.get())
        // Still exactly 10 opens, so no extra reconnect was scheduled for a dropped socket.
        assertEquals(10, opens.get())
        ws.destroy()
    }

    @Test
    fun serviceGoesForegroundWithChatNotificationsOffAndGroupsAThousandApartKeepTheirOwnNotification() {
        // With chat message notifications turned off, the service is expected to go foreground and
        // then stop.
        app.getSharedPreferences("chat_notify_prefs", 0).edit().putBoolean("chat_msg", false).commit()
        ChatForegroundService.start(app)
        // Builds the service from the intent that start() queued and runs it through onCreate and
        // onStartCommand.
        val svc = Robolectric.buildService(ChatForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // It stopped itself, yet lastForegroundNotification shows that it went foreground first.
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertNotNull(shadowOf(svc).lastForegroundNotification)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Group ids 5 and 1005 differ by exactly 1000; both texts must remain posted, so neither
        // notification replaced the other.
        ChatForegroundService.notifyNewMessage(app, "甲", 5, "五号群的消息")
        ChatForegroundService.notifyNewMessage(app, "乙", 1005, "一千零五号群的消息")
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(texts.containsAll(listOf("五号群的消息", "一千零五号群的消息")))
    }

    @Test
    fun aMessageInAChatThatIsNotOpenShowsAsItsRowsLastMessage() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, _) = register("la$s")
        val (bTok, bId) = register("lb$s")
        val aWs = socketOf(aTok)
        // B logs in and connects before A creates the chat with it.
        loginB(bTok)
        waitFor("B connected") { vm.connected && AuthManager.chatUserId == bId }
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }
        aWs.sendMessage(gid, "text", ChatCrypto.encrypt("第一条", gid))
        // The row for gid must hold the message as lastMsg, and its decrypted content must match
        // the text A sent.
        waitFor("the chat's row with its last message") {
            vm.conversations.any { it.id == gid && it.lastMsg?.let { m -> ChatCrypto.decrypt(m.content, gid) } == "第一条" }
        }
        aWs.destroy()
    }

    @Test
    fun aCreatedGroupIsListedWhenItOpensAndAnInvitedFriendJoinsItsMembers() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("ca$s")
        val (_, bId) = register("cb$s")
        val (_, cId) = register("cc$s")
        // The helper is reused with A's token, so here the app's user is A.
        loginB(aTok)
        waitFor("A connected") { vm.connected && AuthManager.chatUserId == aId }
        // Stays null until the callback runs, which is what the wait below detects.
        var listed: Boolean? = null
        var gid = 0
        // The check runs inside the callback, so the row must already be in conversations when
        // createGroup reports back; a null id leaves gid at 0.
        vm.createGroup("新群$s", listOf(bId)) { id -> gid = id ?: 0; listed = vm.conversations.any { it.id == id && it.name == "新群$s" } }
        waitFor("created") { listed != null }
        assertEquals(true, listed)
        vm.loadMembers(gid)
        // Two members: the creator A and the invited B.
        waitFor("members") { vm.members.size == 2 }
        vm.inviteMembers(gid, listOf(cId))
        // The invite must add C to the same members list.
        waitFor("the invited member") { vm.members.any { it.id == cId } }
    }

    @Test
    fun momentPublishedByAAppearsInBsFeed() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("ma$s")
        val (bTok, _) = register("mb$s")
        // Here the app is A: MomentsViewModel publishes; B reads the feed with ChatApiClient.
        AuthManager.chatToken = aTok
        // Stays null until publish calls back with its ok flag.
        var done: Boolean? = null
        MomentsViewModel.instance.publish(app, "今天天气好", emptyList(), null, locationJson = "") { ok, _ -> done = ok }
        waitFor("publish") { done != null }
        assertEquals(true, done)
        // Reads B's feed straight from the server; the first element of the result is the list of
        // moments.
        val feed = runBlocking { ChatApiClient.fetchMoments(bTok).first }
        assertEquals("今天天气好", feed.first { it.userId == aId }.plainText())
        // the next account on this phone does not see A's feed
        MomentsViewModel.instance.refresh()
        // The feed must fill before logout, so that an empty feed afterwards proves logout cleared
        // it.
        waitFor("A's feed") { MomentsViewModel.instance.feed.isNotEmpty() }
        vm.logout()
        assertTrue(MomentsViewModel.instance.feed.isEmpty())
    }
}

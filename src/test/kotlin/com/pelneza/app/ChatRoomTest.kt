/*
 * Drives the composed ChatRoomScreen against StandInServer, with the app's user on one side of a
 * private chat and a peer on the other. Each test registers two fresh accounts with ChatApiClient
 * and creates a private group. It then opens the peer's own ChatWsManager through other(), whose
 * incoming messages collect in got, and logs the app's user in through openRoom. Every test calls
 * other() before openRoom, so AuthManager.chatToken ends up holding the app user's token.
 * ChatViewModel.instance, AuthManager and the FileProvider root cache outlive a test, so tearDown
 * logs out, destroys the peer socket and clears that cache.
 */
package com.pelneza.app

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.ui.screens.ChatRoomScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's singletons and the composed ChatRoomScreen play one user of a private chat; the other
 * user is played with ChatApiClient and a second ChatWsManager.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    /**
     * An Android compose rule on ComponentActivity is used so that rule.activity exists; the
     * forward test walks that activity's window view tree to find the EditText.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The app-wide singleton, shared by every test in the JVM; only tearDown's logout resets it
     * between tests.
     */
    private val vm = ChatViewModel.instance
    /**
     * The socket's onMessage callback adds to this list while waitFor lambdas iterate it;
     * CopyOnWriteArrayList allows that without a ConcurrentModificationException.
     */
    private val got = CopyOnWriteArrayList<ChatMessage>()
    /**
     * Remembered by other() so that tearDown can destroy the peer socket.
     */
    private var ws: ChatWsManager? = null

    /**
     * Registers through the public endpoint with password "pw-<name>" and returns the pair (token,
     * user.id) read from the JSON response.
     */
    private fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /**
     * Polls cond every 20 ms and idles the main looper before each check, so work posted to the
     * main thread runs; fails with the given label after 30 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Waits up to 30 s for at least one node matching m; onAllNodes with fetchSemanticsNodes
     * returns an empty list while nothing matches instead of failing.
     */
    private fun shows(m: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** The other user: a socket of their own, collecting what arrives. */
    private fun other(token: String): ChatWsManager {
        // Set just before connect(); openRoom later overwrites it with the app user's token.
        AuthManager.chatToken = token
        // onConnected flips this flag, and waitFor blocks until it is set, so the test's first
        // sends go out on an open socket.
        var open = false
        return ChatWsManager(onMessage = { got.add(it) }, onRecalled = {}, onNicknameUpdate = { _, _ -> },
            onConnected = { open = true }, onDisconnected = {}).also { it.connect(); ws = it; waitFor("other's socket") { open } }
    }

    /** The app's user, logged in as the login page leaves it, in the room of [gid]. */
    private fun openRoom(token: String, id: Int, gid: Int) {
        // A chatUserId of 0 matches the state the login page leaves, so the waitFor below only
        // passes once connectInit has learned the real id.
        AuthManager.chatToken = token
        AuthManager.chatUserId = 0
        vm.setAppContext(app)
        vm.connectInit()
        // Both checks must hold together: the socket is up, and the id learned matches the one
        // that register returned.
        waitFor("connected") { vm.connected && AuthManager.chatUserId == id }
        // The screen is composed only after the view model is connected and knows its user.
        rule.setContent { ChatRoomScreen(viewModel = vm, groupId = gid, isPrivate = true, onBack = {}) }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    @After
    fun tearDown() {
        // Logs out first, then destroys the peer socket; a test that never called other() leaves
        // ws null, and the safe call skips it.
        vm.logout()
        ws?.destroy()
        // FileProvider keeps its roots for the JVM, but the next test's app has other directories (the contact card's uri)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun bsRoomShowsAsTextImageAndVoicePlaysTheVoiceAndShowsTheRecall() {
        // The last seven digits of nanoTime give names that differ between runs against the same
        // server.
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, _) = register("ra$s")
        val (bTok, bId) = register("rb$s")
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }
        val aWs = other(aTok)
        // The text is encrypted with the group id, so the room can only show the plain text if the
        // app decrypts it with that same id.
        aWs.sendMessage(gid, "text", ChatCrypto.encrypt("你好，B", gid))
        // Builds a real 8×8 PNG in memory so that the image message carries decodable bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val img = runBlocking { ChatApiClient.uploadFile(aTok, gid, "image", ChatCrypto.encryptBytes(png, gid)) }
        aWs.sendMessage(gid, "image", img, img)
        // The clip's bytes include the run suffix, so the copy check below matches only this
        // test's plaintext and not files left behind by other runs.
        val clip = "语音$s".toByteArray()
        val voice = runBlocking { ChatApiClient.uploadFile(aTok, gid, "audio", ChatCrypto.encryptBytes(clip, gid), 3) }
        aWs.sendMessage(gid, "voice", voice, voice, 3)
        // got holds A's own three messages as the server delivers them back on A's socket, which
        // supplies their server ids for the checks below.
        waitFor("A's three messages") { got.size >= 3 }
        val text = got.first { it.type == "text" }

        // Gives every data source a 10 000 ms duration and a 0 ms preparation delay, so the
        // shadowed MediaPlayer can prepare whatever source the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        openRoom(bTok, bId, gid)
        shows(hasText("你好，B"))
        shows(hasContentDescription("图片"))
        // Opening the room marked it read: A's read-count query sees B's receipt
        val readCount = { runBlocking { ChatApiClient.get("/api/messages/${text.id}/read-count", aTok) }.getJSONObject("data").optInt("count") }
        // optInt returns 0 when "count" is missing, so the poll keeps going until the receipt is
        // counted.
        waitFor("A sees the receipt") { readCount() > 0 }

        // Pressing play should switch the same control's description to pause and record the voice
        // message's id as the one playing.
        rule.onNodeWithContentDescription("播放语音").performClick()
        shows(hasContentDescription("暂停语音"))
        assertEquals(got.first { it.type == "voice" }.id, vm.voicePlayingId)
        // No decrypted copy of the clip stays in the cache once the player has it, nor after a pause and resume
        val copies = { File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("vplay_") }!!.count { it.readBytes().contentEquals(clip) } }
        // Waits for the player to exist before counting, so the check runs after the app has
        // handed the clip to it.
        waitFor("the player") { vm.voiceMediaPlayer != null }
        assertEquals(0, copies())
        rule.onNodeWithContentDescription("暂停语音").performClick()
        rule.onNodeWithContentDescription("播放语音").performClick()
        // After a pause and resume, waits for a player again before repeating the count.
        waitFor("the resumed player") { vm.voiceMediaPlayer != null }
        assertEquals(0, copies())

        // The recall notice quotes A's username, and the original text node must no longer be in
        // the tree.
        aWs.recallMessage(text.id)
        shows(hasText("\"ra$s\" 撤回了一条消息"))
        rule.onNodeWithText("你好，B").assertDoesNotExist()
    }

    @Test
    fun aTypesAndSendsToBThenForwardsTheMessageToAGroup() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("fa$s")
        val (bTok, bId) = register("fb$s")
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }
        // A second, ordinary group containing B serves as the forward target.
        val group = runBlocking { ChatApiClient.createGroup(aTok, "转发群$s", listOf(bId)) }
        // B's socket feeds got here, so the test checks deliveries on B's side.
        other(bTok)
        openRoom(aTok, aId, gid)

        // Depth-first search of the view tree for the first EditText; the recursion returns null
        // for leaf views that are not EditText.
        fun View.editText(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }
        // setText runs through runOnUiThread because the view has to be touched on the main
        // thread.
        rule.runOnUiThread { rule.activity.window.decorView.editText()!!.setText("周末见") }
        rule.onNodeWithText("发送").performClick()
        // Decrypts with the private group's id; a match proves that the app encrypted the typed
        // text for that group.
        waitFor("B gets A's text") { got.any { it.groupId == gid && ChatCrypto.decrypt(it.content, gid) == "周末见" } }

        shows(hasText("周末见"))
        // Long-press opens the message menu; the test then chooses forward, picks the first row
        // with the group's name and confirms.
        rule.onNodeWithText("周末见").performTouchInput { longClick() }
        rule.onNodeWithText("转发").performClick()
        rule.onAllNodesWithText("转发群$s")[0].performClick()
        rule.onNodeWithText("确定").performClick()
        // Decrypting with the target group's id checks that the forwarded copy is encrypted for
        // that group, not the private one.
        waitFor("the forward in the group") { got.any { it.groupId == group && ChatCrypto.decrypt(it.content, group) == "周末见" } }
        assertTrue(got.first { it.groupId == group }.senderId == aId)
    }

    @Test
    fun twoPrivateMessagesDestroyedInOneSecondBothShowTheirLine() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("da$s")
        val (bTok, bId) = register("db$s")
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }
        val bWs = other(bTok)
        openRoom(aTok, aId, gid)
        // One public message goes out first, so the private-message counts below must exclude it.
        vm.updateInput("公开"); vm.sendText()
        vm.updatePrivateMode(true)
        listOf("秘密一", "秘密二").forEach { vm.updateInput(it); vm.sendText() }
        // Only messages flagged isPrivate are counted, so the earlier public one does not satisfy
        // the wait.
        waitFor("B gets both") { got.count { it.isPrivate } == 2 }
        val secrets = got.filter { it.isPrivate }
        // B reports each secret as viewed; A's view model should then flag both as privateViewed.
        secrets.forEach { bWs.sendPrivateViewed(it.id) }
        waitFor("A sees both viewed") { vm.messages.count { it.privateViewed } == 2 }
        // B deletes both messages through the API, one right after the other, which is the case
        // the test name describes.
        secrets.forEach { runBlocking { ChatApiClient.deleteMessage(bTok, it.id) } }
        waitFor("both destroyed") { secrets.all { it.id in vm.destroyedMessages } }
        // Exactly two nodes must contain the destroyed notice, one for each secret, not just the
        // latest one.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("私密消息已销毁", substring = true)).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun myContactCardIsSentAsAnImage() {
        val s = System.nanoTime().toString().takeLast(7)
        val (aTok, aId) = register("ka$s")
        val (bTok, bId) = register("kb$s")
        val gid = runBlocking { ChatApiClient.createPrivateGroup(aTok, bId) }
        other(bTok)
        openRoom(aTok, aId, gid)
        // Set after openRoom and before the card is chosen from the menu.
        AuthManager.username = "ka$s"
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("个人名片").performClick()
        // The card counts as delivered once B receives an image message from A.
        waitFor("B gets the card") { got.any { it.type == "image" && it.senderId == aId } }
    }
}

/*
 * Robolectric UI tests of profile and settings flows against StandInServer: a nickname and avatar
 * change seen by a friend, the dark theme, privacy options, downloading an update, history sync
 * into the local database, and logout. The shared ChatViewModel.instance is logged out after every
 * test. JUnit creates a new class instance for each test method, so each test gets its own
 * username suffix.
 */
package com.pelneza.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.ChatWsManager
import com.pelneza.app.ui.screens.ChatSettingsScreen
import com.pelneza.app.ui.screens.ProfileScreen
import com.pelneza.app.ui.screens.SettingsScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxDarkBg
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = ChatViewModel.instance
    /**
     * Evaluated once per test instance, and JUnit makes one instance per test method, so each test
     * registers fresh usernames.
     */
    private val s = System.nanoTime().toString().takeLast(7)

    private fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /** The app's user, as the login page leaves AuthManager. */
    private fun login(name: String): Pair<String, Int> = register(name).also { (t, id) ->
        AuthManager.chatToken = t; AuthManager.username = name; AuthManager.nickname = name; AuthManager.chatUserId = id
        // Runs after the four AuthManager fields are filled, so the view model is set up with the
        // new user already in place.
        vm.setAppContext(app)
    }

    /** Runs the main looper while waiting, so the view model's coroutines resume. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * Waits for the text anywhere in the tree, idling the main looper on each poll through
     * waitFor.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Logs the shared view model out after each test, so the next test does not start with this
     * test's session or connection.
     */
    @After
    fun tearDown() = vm.logout()

    @Test
    fun newNicknameAndAvatarReachTheFriend() {
        val (aTok, aId) = login("pa$s")
        val (bTok, _) = register("pb$s")
        // B sends a request to A's username and A accepts it; B's friend list then holds A, which
        // is how the new profile is read back.
        runBlocking { ChatApiClient.acceptFriendRequest(aTok, ChatApiClient.sendFriendRequest(bTok, "pa$s")) }
        rule.setContent { ProfileScreen(vm, onBack = {}, onLogout = {}) }
        rule.onNodeWithText("名字").performClick()
        // The padding spaces check trimming: the friend must see the name without them.
        rule.onNode(hasSetTextAction()).performTextReplacement("  新名字$s ")
        rule.onNodeWithText("保存").performClick()
        waitForText("新名字$s")
        // The save button disappears once the edit is done.
        rule.onNodeWithText("保存").assertDoesNotExist()

        val png = File(app.cacheDir, "a.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        var result: Boolean? = null
        // The callback result is compared with true, because null means the upload is still
        // pending.
        vm.uploadAvatar(app, Uri.fromFile(png)) { ok, _ -> result = ok }
        waitFor { result != null }
        assertEquals(true, result)
        val seen = runBlocking { ChatApiClient.fetchFriends(bTok) }.first { it.id == aId }
        assertEquals("新名字$s", seen.nickname)
        // B's copy of A's avatar path must equal the one AuthManager now holds, and loading that
        // path must return data.
        assertEquals(AuthManager.avatar, seen.avatar)
        assertTrue(runBlocking { ChatApiClient.loadAvatar(seen.avatar!!) } != null)
    }

    @Test
    fun darkThemePersistsAndSwitchesThePalette() {
        var bg = Color.Unspecified
        // bg captures wxBg() on every recomposition, so after the switch it holds the background
        // color of the active palette.
        rule.setContent { bg = wxBg(); ChatSettingsScreen(onLogout = {}) }
        rule.onNodeWithText("深色模式").performScrollTo().performClick()
        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()
        assertEquals(wxDarkBg, bg)
        assertEquals("dark", app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).getString("theme_mode", null))
    }

    @Test
    fun invisibleRetentionAndHiddenNotificationPersist() {
        login("ps$s")
        rule.setContent { SettingsScreen(chatViewModel = vm, onLogout = {}) }
        // Choosing "30秒" sets the private-message retention, which the assertion expects to be 30
        // seconds.
        rule.onNodeWithText("30秒").performScrollTo().performClick()
        // The toggles are picked by position; the assertions expect the first to turn on invisible
        // and the second to hide the service notification. If the screen's order changes, the
        // wrong settings get toggled.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Waits on invisible, then checks the other two values, which the test expects to be set
        // by that time.
        waitFor { AuthManager.invisible }
        assertEquals(30, AuthManager.privateRetentionSeconds)
        assertTrue(AuthManager.hideServiceNotification)
    }

    @Test
    fun updateCheckFindsTheNewerVersionAndDownloadsIt() {
        rule.setContent { ChatSettingsScreen(onLogout = {}) }
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        waitForText("新版本: 1.0.91 (191)")
        rule.onNodeWithText("立即下载").performClick()
        // Robolectric records started activities instead of launching them, so the test polls
        // until the install intent is recorded.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file length must equal the size the version endpoint reports, which shows the whole
        // download reached update.apk in the external files dir.
        val size = runBlocking { ChatApiClient.getPublic("/api/app/version") }.getJSONObject("data").getLong("size")
        assertEquals(size, File(app.getExternalFilesDir(null), "update.apk").length())
    }

    @Test
    fun historySyncFillsTheLocalDatabase() {
        val (aTok, _) = register("ha$s")
        val (bTok, bId) = register("hb$s")
        // A creates the group with B as a member, so the message A sends there becomes part of B's
        // history.
        val gid = runBlocking { ChatApiClient.createGroup(aTok, "同步$s", listOf(bId)) }
        AuthManager.chatToken = aTok
        var open = false
        var sent = false
        // A separate socket manager acts as A, while the view model later acts as B. onMessage
        // fires when A's own message comes back, and the test takes that as sent.
        val aWs = ChatWsManager(onMessage = { sent = true }, onRecalled = {}, onNicknameUpdate = { _, _ -> },
            onConnected = { open = true }, onDisconnected = {})
        aWs.connect()
        waitFor { open }
        aWs.sendMessage(gid, "text", ChatCrypto.encrypt("历史消息", gid))
        waitFor { sent }
        aWs.destroy()

        AuthManager.chatToken = bTok; AuthManager.chatUserId = bId
        vm.setAppContext(app)
        rule.setContent { ChatSettingsScreen(onLogout = {}) }
        rule.onNodeWithText("立即同步").performScrollTo().performClick()
        waitForText("已同步 1 条消息")
        // Reads up to 10 messages older than Int.MAX_VALUE, which means the newest ones, from B's
        // local database. Each is decrypted with the group id.
        val local = ChatLocalDb.getInstance(app).getMessagesBefore(gid, Int.MAX_VALUE, 10, bId)
        assertEquals(listOf("历史消息"), local.map { ChatCrypto.decrypt(it.content, gid) })
    }

    @Test
    fun logoutClearsTheSession() {
        login("lo$s")
        // connectInit opens the connection; waiting for connected ensures the logout below has a
        // live connection to drop.
        vm.connectInit()
        waitFor { vm.connected }
        rule.setContent { ChatSettingsScreen(chatViewModel = vm, onLogout = { vm.logout() }) }
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitForIdle()
        // After logout the session check, the stored username and the connection flag must all be
        // cleared.
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.username)
        assertFalse(vm.connected)
    }
}

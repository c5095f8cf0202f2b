/*
 * Drives the admin channel end to end against StandInServer. One test walks the AdminScreen UI
 * through entry, first-password setup, user moderation, settings and a password change, and checks
 * each effect with direct AdminApi and ChatApiClient calls. The other two call the screen's
 * top-level helpers directly, passing hand-made state holders and a coroutine scope. Usernames end
 * in a per-test suffix, so repeated runs on the same server do not collide. All waits are capped
 * at 30 seconds and poll the semantics tree, the latest toast, or the Robolectric main looper.
 */
package com.pelneza.app

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.model.Conversation
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.pelneza.app.network.AdminApi
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.AdminScreen
import com.pelneza.app.ui.screens.AdminUser
import com.pelneza.app.ui.screens.clearMonthMessages
import com.pelneza.app.ui.screens.deleteUserAction
import com.pelneza.app.ui.screens.reloadTrashTab
import com.pelneza.app.ui.screens.restoreTrashedUser
import com.pelneza.app.ui.screens.usersTabReload
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The admin channel against the stand-in server. Only freshly made admins set an admin password here. */
@RunWith(RobolectricTestRunner::class)
class AdminChannelTest {
    /**
     * Hosts AdminScreen in the first test, and its waitUntil drives the text and toast polling
     * helpers.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * Last six digits of System.nanoTime. JUnit builds a new instance for each test, so each test
     * gets its own suffix. For example, a nanoTime of 123456789012 gives "789012".
     */
    private val suffix = System.nanoTime().toString().takeLast(6)

    /**
     * Runs before every test, so the server is reachable before any register, login or admin call.
     */
    @Before fun start() = StandInServer.ensureStarted()

    /**
     * Registers through the public endpoint with the password "pw-" plus the name, the same rule
     * login uses. Returns the new token and the user's numeric id.
     */
    private fun register(name: String): Pair<String, Int> = runBlocking {
        val r = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name"))
        r.getString("token") to r.getJSONObject("user").getInt("id")
    }

    /**
     * The tests read "success" and "detail" from the result, so a refused login is expected to
     * come back as a body and not as a thrown error.
     */
    private fun login(name: String): JSONObject = runBlocking {
        ChatApiClient.postPublic("/api/auth/login",
            JSONObject().put("account", name).put("password", "pw-$name").put("client_type", "pelneza"))
    }

    /** The seeded site administrator, whose admin password these tests leave unset. */
    private fun siteAdminToken(): String = runBlocking { AdminApi.adminLogin("admin", "admin123").getString("token") }

    /**
     * Succeeds only when a single node matches all the texts, because the matchers are
     * and-combined by reduce. For example, waitFor(name, "已禁用") needs the same row to show both.
     * With a single text, reduce returns that matcher unchanged.
     */
    private fun waitFor(vararg texts: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Compares only the most recent toast, so a matching toast already replaced by a later one is
     * never seen.
     */
    private fun waitToast(text: String) = compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Polls conditions that background work sets outside Compose. Each round flushes the main
     * looper so posted callbacks run, fails the test once 30 seconds have passed, then sleeps 20
     * ms.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Retries the scroll because performScrollToNode throws until a row with that name has loaded.
     * It then taps the row and the action text the row reveals, so the action label must be unique
     * on screen.
     */
    private fun userAction(name: String, action: String) {
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(name)) }.isSuccess }
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun adminEntersWithFirstPasswordManagesUsersSettingsAndPassword() {
        // The same suffix keeps both names unique for this run while letting the test find them in
        // the list.
        val adm = "adm$suffix"
        val bob = "bob$suffix"
        val admId = register(adm).second
        val bobId = register(bob).second
        // The new account is promoted by the seeded site administrator, so the admin login accepts
        // it with no admin password set yet.
        runBlocking { AdminApi.setUserRole(siteAdminToken(), admId, "admin") }
        compose.setContent { AdminScreen(onBack = {}) }

        compose.onNodeWithText("管理员账号").performTextReplacement(adm)
        compose.onNodeWithText("管理密码").performTextReplacement("wrong")
        compose.onNodeWithText("进入管理后台").performClick()
        // A wrong password only raises a toast; the setup prompt must not appear.
        waitToast("管理密码错误")
        compose.onNodeWithText("管理密码").performTextReplacement("pw-$adm")
        compose.onNodeWithText("进入管理后台").performClick()
        // With the account password, entry stops at the first-password prompt instead of opening
        // the panel.
        waitFor("首次进入，请设置管理密码")
        compose.onNodeWithText("新管理密码（至少 6 位）").performTextReplacement("adminpw1")
        compose.onNodeWithText("确认新管理密码").performTextReplacement("adminpw1")
        compose.onNodeWithText("设置并进入").performClick()

        // The "回收站" tab label shows that the panel itself has loaded.
        waitFor("回收站")
        userAction(bob, "禁用")
        waitFor(bob, "已禁用")
        // Checks the server-side effect of the disable action, not just the row label.
        assertEquals("账号已被禁用", login(bob).getString("detail"))
        userAction(bob, "启用")
        waitFor(bob, "正常")
        assertTrue(login(bob).getBoolean("success"))
        userAction(bob, "设为管理员")
        waitFor(bob, "管理员")
        // After setup, the new admin password yields a token for the direct API checks that
        // follow.
        val token = runBlocking { AdminApi.adminLogin(adm, "adminpw1").getString("token") }
        val users = runBlocking { AdminApi.listUsers(token) }.getJSONArray("data")
        // Picks the second user's entry by id from the full list and requires its role to be
        // "admin".
        assertEquals("admin", (0 until users.length()).map { users.getJSONObject(it) }.first { it.getInt("id") == bobId }.getString("role"))

        compose.onNodeWithText("设置").performClick()
        // The tab loads the settings after it shows; typing before they arrive would be overwritten.
        compose.waitUntil(30_000) {
            runCatching { compose.onNodeWithText("私聊消息（天）").fetchSemanticsNode() }.getOrNull()
                ?.config?.getOrNull(SemanticsProperties.EditableText)?.isNotEmpty() == true
        }
        compose.onNodeWithText("私聊消息（天）").performTextReplacement("7")
        compose.onNodeWithText("保存保留天数").performClick()
        waitToast("✅ 已保存")
        // Reads the value back from the server, so the assertion proves the save reached it.
        assertEquals(7, runBlocking { AdminApi.getSettings(token) }.getJSONObject("data").getInt("private_retention_days"))
        compose.onNodeWithText("需审核").performClick()
        // The register-mode buttons give no toast to wait on, so the test polls the server
        // settings until the mode flips.
        compose.waitUntil(30_000) { runBlocking { AdminApi.getSettings(token) }.getJSONObject("data").getString("register_mode") == "approval" }
        compose.onNodeWithText("开放注册").performClick()
        compose.waitUntil(30_000) { runBlocking { AdminApi.getSettings(token) }.getJSONObject("data").getString("register_mode") == "open" }

        // The button can sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("修改管理密码").performScrollTo().performClick()
        compose.onNodeWithText("当前管理密码").performTextReplacement("adminpw1")
        compose.onNodeWithText("新管理密码（至少 6 位）").performTextReplacement("adminpw2")
        compose.onNodeWithText("确认新管理密码").performTextReplacement("adminpw2")
        compose.onNodeWithText("确定").performClick()
        waitToast("✅ 管理密码已更新")
        assertTrue(runBlocking { AdminApi.adminLogin(adm, "adminpw2") }.getBoolean("success"))
        // The old admin password must now be refused; adminLogin is expected to throw, and
        // runCatching turns that into a failure.
        assertTrue(runCatching { runBlocking { AdminApi.adminLogin(adm, "adminpw1") } }.isFailure)
    }

    @Test
    fun deletedUserWaitsInTrashUntilRestored() = runBlocking {
        val token = siteAdminToken()
        val carol = "carol$suffix"
        val carolId = register(carol).second
        val toasts = mutableListOf<String>()
        val loading = mutableStateOf(false)
        val users = mutableStateOf<List<AdminUser>>(emptyList())
        val trash = mutableStateOf<List<AdminUser>>(emptyList())
        // Fills users from the server; the next line needs the new user present in it.
        coroutineScope { usersTabReload(this, token, toasts::add, loading, users) }
        val u = users.value.first { it.id == carolId }
        // The extra state holders are fresh values that only satisfy the signature; afterwards the
        // test reads just users and toasts.
        coroutineScope { deleteUserAction(token, u, toasts::add, mutableStateOf(u), this, loading, users, mutableStateOf(true)) }
        assertFalse(users.value.any { it.id == carolId })
        // A user moved to the trash can no longer log in.
        assertFalse(login(carol).getBoolean("success"))
        coroutineScope { reloadTrashTab(this, token, toasts::add, loading, trash) }
        val trashed = trash.value.first { it.id == carolId }
        // Trashed entries carry a deletion time.
        assertNotNull(trashed.deletedAt)
        coroutineScope { restoreTrashedUser(token, trashed, toasts::add, this, loading, trash) }
        assertFalse(trash.value.any { it.id == carolId })
        assertTrue(login(carol).getBoolean("success"))
        // toasts::add records messages in order, so the list proves exactly one delete message and
        // one restore message were shown.
        assertEquals(listOf("已移入回收站：${u.nickname}", "已恢复 ${u.nickname}"), toasts)
    }

    @Test
    fun monthClearTakesTheMessagesFromAClientsLocalCopy() {
        val vm = ChatViewModel.instance
        val app = ApplicationProvider.getApplicationContext<Application>()
        val (aTok, _) = register("ma$suffix")
        val (bTok, bId) = register("mb$suffix")
        val gid = runBlocking { ChatApiClient.createGroup(aTok, "月$suffix", listOf(bId)) }
        // The token is set and the id is zeroed, so the wait below only passes once connecting has
        // filled in B's real id.
        AuthManager.chatToken = bTok
        AuthManager.chatUserId = 0
        vm.setAppContext(app)
        vm.connectInit()
        idleUntil { vm.connected && AuthManager.chatUserId == bId }
        vm.openConversation(Conversation(gid, "月$suffix"))
        vm.updateInput("本月消息")
        vm.sendText()
        val db = ChatLocalDb.getInstance(app)
        // Waits until the sent message has been written to the local database; clearing before
        // that would prove nothing.
        idleUntil { db.getMessages(gid).isNotEmpty() }

        val toasts = mutableListOf<String>()
        // busy and confirm start as true so the test can check that clearMonthMessages resets
        // both.
        val busy = mutableStateOf(true)
        val confirm = mutableStateOf(true)
        val byMonth = mutableStateOf<List<Pair<String, Int>>>(emptyList())
        // Formats the current month as "yyyy-MM" with Locale.US, giving ASCII digits and a
        // zero-padded month, such as a string ending in "-07".
        val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        runBlocking {
            coroutineScope {
                clearMonthMessages(siteAdminToken(), toasts::add, mutableStateOf(month), confirm, this, mutableStateOf(false),
                    mutableStateOf(null), byMonth, busy)
            }
        }
        // The toast must report a positive count: the regex rejects "0" and counts with a leading
        // zero.
        assertTrue(toasts.first(), toasts.first().matches(Regex("已清空 [1-9]\\d* 条消息")))
        // Both flags must end false, and the cleared month must no longer appear among the
        // per-month counts.
        assertFalse(confirm.value || busy.value || byMonth.value.any { it.first == month })
        idleUntil { db.getMessages(gid).isEmpty() }
        // Logs out of the shared view model so its connection and user do not carry into other
        // tests.
        vm.logout()
    }
}

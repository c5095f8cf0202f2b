/*
 * Starts the app as Android would, either through MainActivity or through a bare ComponentActivity
 * hosting ChatNavGraph. It drives the screens with DeviceScreen helpers that type, click and wait
 * for text. World builds server state for each test: two registered users who are friends, a group
 * and a private chat between them, and a moment posted by B. It then hands A's token to
 * AuthManager so the app starts logged in. DeviceScreen is reset before each test and the shared
 * ChatViewModel logs out after, so no state crosses between tests.
 */
package com.pelneza.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.service.ChatForegroundService
import com.pelneza.app.ui.navigation.ChatNavGraph
import com.pelneza.app.ui.navigation.Screen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it: LotteryApp, then the launcher activity MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun register(name: String): JSONObject = runBlocking {
        StandInServer.ensureStarted()
        ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name")) as JSONObject
    }

    /**
     * Fills the login page by its field labels and returns only once the home tab "通讯录" is
     * visible.
     */
    private fun logIn(name: String) {
        DeviceScreen.type("账号", name)
        DeviceScreen.type("密码", "pw-$name")
        DeviceScreen.click("登录")
        DeviceScreen.waitForText("通讯录")
    }

    @Before
    fun freshScreen() = DeviceScreen.reset()

    @After
    fun tearDown() = ChatViewModel.instance.logout()

    /** A is the app's user, logged in as the login page leaves it; B is A's friend, in a group and a private chat with A. */
    private class World(val bId: Int, val bName: String, val group: Int, val groupName: String, val private: Int, val moment: Int)

    /**
     * Names are the tag plus six nanoTime digits. B sends nothing; A sends a friend request that B
     * accepts using the id it returns. The group and the private chat are both created by A, and
     * the moment is posted by B. The moment text goes through ChatCrypto.encrypt, and the Moments
     * routes later expect the plain text on screen.
     */
    private fun world(tag: String): World {
        val a = register("${tag}a" + System.nanoTime().toString().takeLast(6))
        val bName = "${tag}b" + System.nanoTime().toString().takeLast(6)
        val b = register(bName)
        val aTok = a.getString("token")
        val bTok = b.getString("token")
        val bId = b.getJSONObject("user").getInt("id")
        val groupName = "群$bName"
        return runBlocking {
            ChatApiClient.acceptFriendRequest(bTok, ChatApiClient.sendFriendRequest(aTok, bName))
            World(bId, bName, ChatApiClient.createGroup(aTok, groupName, listOf(bId)), groupName,
                ChatApiClient.createPrivateGroup(aTok, bId), ChatApiClient.publishMoment(bTok, ChatCrypto.encrypt("B的动态", 0), emptyList()).id)
        }.also {
            // Token and id are set after the server calls, so the app starts as A. A zero id
            // leaves the real value for the app to fill in on connect.
            AuthManager.chatToken = aTok
            AuthManager.chatUserId = 0
        }
    }

    @Test
    fun everyRouteOfTheGraphOpensItsScreen() {
        val w = world("route")
        // A bare ComponentActivity skips MainActivity's startup, so the view model is given its
        // context and connected by hand.
        ChatViewModel.instance.setAppContext(ApplicationProvider.getApplicationContext())
        ChatViewModel.instance.connectInit()
        lateinit var nav: NavHostController
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { nav = rememberNavController(); NavHost(nav, Screen.Chat.route) { ChatNavGraph(nav) } } }
            DeviceScreen.waitForText("通讯录")
            // The group routes need the group in the view model's list, so the loop waits until it
            // has loaded.
            DeviceScreen.waitFor { ChatViewModel.instance.groups.any { it.id == w.group } }
            // Pairs each route with a text its screen must show. GamePlay appears twice, with two
            // different numeric arguments.
            val routes = listOf(
                Screen.ChatRoom.go(w.group, false) to w.groupName, Screen.GroupDetail.routeWith(w.group) to "聊天信息(2)",
                Screen.GroupManage.routeWith(w.group) to "进群需要群主/群管理员确认", Screen.GroupAdmin.routeWith(w.group) to "最多可设置3个管理员",
                Screen.JoinRequests.routeWith(w.group) to "进群申请", Screen.TransferOwner.routeWith(w.group) to "选择新群主",
                Screen.ChatRoom.go(w.private, true) to "暂无消息", Screen.PrivateChatInfo.routeWith(w.private) to "聊天信息",
                Screen.Contacts.route to w.bName, Screen.AddFriend.routeWith(w.bName) to "添加朋友", Screen.CreateGroup.route to "发起群聊",
                Screen.GroupList.route to w.groupName, Screen.FriendDetail.routeWith(w.bId) to "好友资料", Screen.FriendRequest.route to "新的朋友",
                Screen.Discover.route to "发现", Screen.GameList.route to "五子棋", Screen.GamePlay.routeWith("gomoku", 0L) to "重载",
                Screen.GamePlay.routeWith("gomoku", 7L) to "重载", Screen.Admin.route to "管理员通道", Screen.Scan.route to "从相册选取二维码",
                Screen.Shake.route to "摇一摇", Screen.MomentPublish.route to "发表", Screen.Moments.route to "B的动态",
                Screen.MomentDetail.routeWith(w.moment) to "详情", Screen.UserMoments.routeWith(w.bId, w.bName) to "B的动态",
                Screen.ChatProfile.route to "个人信息", Screen.SystemMessages.route to "系统消息", Screen.ChatSettings.route to "设置",
                Screen.Settings.route to "设置", Screen.Chat.route to "通讯录",
            )
            for ((route, text) in routes) {
                // Clears the back stack before each navigation, so every screen opens alone
                // instead of stacking on the previous one.
                scenario.onActivity { nav.navigate(route) { popUpTo(0) } }
                // Gives the new screen time to load its data before the text check.
                DeviceScreen.idle(2_000)
                DeviceScreen.waitForText(text)
                // Keeps the part before '/' or '?', so a filled route and the destination's
                // pattern share a head. For example, "x/12?y=1" gives "x".
                val head = { r: String? -> r?.substringBefore('/')?.substringBefore('?') }
                assertTrue(route, head(nav.currentBackStackEntry?.destination?.route) == head(route))
            }
        }
    }

    @Test
    fun homeOpensPrivateChatsAsPrivateAndItsPagesReturnToTheirTab() {
        val w = world("home")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // 通讯录 → friend → 发送消息 opens the chat; back from it keeps the 通讯录 tab
            DeviceScreen.click("通讯录")
            DeviceScreen.click(w.bName)
            DeviceScreen.click("发送消息")
            DeviceScreen.waitForText("已连接")
            // Sends on the main thread through onActivity, since the view model updates UI state.
            scenario.onActivity { ChatViewModel.instance.updateInput("你好"); ChatViewModel.instance.sendText() }
            DeviceScreen.waitForText("你好")
            // its info page names the peer, as the server lists the chat once it is opened
            DeviceScreen.click("⋮")
            DeviceScreen.waitForText("置顶聊天")
            assertTrue(DeviceScreen.has(w.bName))
            DeviceScreen.click("返回")
            DeviceScreen.click("返回")
            DeviceScreen.waitForText("新的朋友")
            // The private chat from the list: the peer's name alone, ⋮ opens the private chat's info
            DeviceScreen.click("聊天")
            DeviceScreen.click(w.bName)
            DeviceScreen.waitForText("已连接")
            // A private chat's title is the peer's name with no "(2)" member count, unlike a
            // group's.
            assertFalse(DeviceScreen.has("${w.bName}(2)"))
            DeviceScreen.click("⋮")
            DeviceScreen.waitForText("置顶聊天")
            // The private chat's info page has no group-name row.
            assertFalse(DeviceScreen.has("群聊名称"))
            DeviceScreen.click("返回")
            DeviceScreen.click("返回")
            // 发现's back arrow returns home; 我 → 设置: the profile row opens the profile
            DeviceScreen.click("发现")
            DeviceScreen.waitForText("朋友圈")
            DeviceScreen.click("返回")
            DeviceScreen.click("我")
            DeviceScreen.click("设置")
            DeviceScreen.click("微信号：")
            DeviceScreen.waitForText("个人信息")
        }
    }

    @Test
    fun messageNotificationsIntentOpensItsChat() {
        val w = world("notify")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric needs the permission granted before the notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ChatForegroundService.notifyNewMessage(app, w.bName, w.group, "你好")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Looks up the notification under the id the test expects, for example group 1234 gives
        // 3234. It then takes the saved Intent from its tap action.
        val tap = shadowOf(shadowOf(nm).getNotification(3000 + w.group % 1000).contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            DeviceScreen.waitForText(w.groupName)
            // The tap opens the chat directly, so the home tabs must not be visible.
            assertTrue(!DeviceScreen.has("通讯录"))
        }
    }

    @Test
    fun chatListsPlusMenuAndARowsLongPressMenuOpenOnTheStartedApp() {
        val w = world("popup")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Long-pressing a chat-list row opens its menu; "删除聊天" shows that it opened.
            DeviceScreen.longClick(w.groupName)
            DeviceScreen.waitForText("删除聊天")
            DeviceScreen.click("更多")
            DeviceScreen.click("发起群聊")
            // "完成(0)" shows that the create-group page opened with nobody selected.
            DeviceScreen.waitForText("完成(0)")
        }
    }

    @Test
    fun startsOnLoginThenChatListAndLogoutReturnsToLoginAndLogsInAgain() {
        val user = "start" + System.nanoTime().toString().takeLast(6)
        register(user)
        ActivityScenario.launch(MainActivity::class.java).use {
            DeviceScreen.waitForText("记住密码")
            logIn(user)
            DeviceScreen.waitForText("我")
            // The login set a real user id in AuthManager.
            assertTrue(AuthManager.chatUserId > 0)
            DeviceScreen.click("我")
            DeviceScreen.click("设置")
            DeviceScreen.click("退出登录")
            DeviceScreen.waitForText("记住密码")
            assertTrue(!AuthManager.isLoggedIn())
            logIn(user)
            // After logging in a second time, the view model must reconnect.
            DeviceScreen.waitFor { ChatViewModel.instance.connected }
        }
    }
}

package com.pelneza.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it: LotteryApp, then the launcher activity MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun register(name: String): JSONObject = runBlocking {
        StandInServer.ensureStarted()
        ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw-$name")) as JSONObject
    }

    private fun logIn(name: String) {
        rule.onNodeWithText("账号").performTextInput(name)
        rule.onNodeWithText("密码").performTextInput("pw-$name")
        rule.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        waitForText("通讯录")
    }

    @After
    fun tearDown() = ChatViewModel.instance.logout()

    @Test
    fun startsOnLoginThenChatListAndLogoutReturnsToLoginAndLogsInAgain() {
        val user = "start" + System.nanoTime().toString().takeLast(6)
        register(user)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("记住密码")
            logIn(user)
            waitForText("我")
            assertTrue(AuthManager.chatUserId > 0)
            rule.onNode(hasText("我") and hasClickAction()).performClick()
            rule.onNode(hasText("设置") and hasClickAction()).performClick()
            rule.onNode(hasText("退出登录") and hasClickAction()).performScrollTo().performClick()
            waitForText("记住密码")
            assertTrue(!AuthManager.isLoggedIn())
            logIn(user)
            rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ChatViewModel.instance.connected }
        }
    }
}

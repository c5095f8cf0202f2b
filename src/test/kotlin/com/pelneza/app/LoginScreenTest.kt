/*
 * Drives LoginScreen through the compose rule in two cases. A login with remember-credentials
 * switched on must reach onLoginSuccess and leave the username, a token and the saved password in
 * AuthManager. A registration whose two passwords differ must show an error, never reach
 * onLoginSuccess, and leave chatToken null.
 */
package com.pelneza.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.LoginScreen
import com.pelneza.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.pelneza.app.ui.theme.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun loginFormLogsInAgainstServerAndRemembersCredentials() {
        // Only the login test starts the server and registers an account; the registration test
        // does not start it.
        StandInServer.ensureStarted()
        runBlocking { ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", "login_ui").put("password", "pw1")) }
        var loggedIn = false
        rule.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }) }
        rule.onNodeWithText("账号").performTextInput("login_ui")
        rule.onNodeWithText("密码").performTextInput("pw1")
        // The form's only toggle is treated as the remember-credentials switch, which is what lets
        // savedPassword be asserted afterwards.
        rule.onNode(isToggleable()).performClick()
        // The same text can appear on more than one node, so the clickable one is chosen, and it
        // is scrolled into view before the tap.
        rule.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        // The login request runs asynchronously, so the test waits up to 10 s for the callback.
        rule.waitUntil(10_000) { loggedIn }
        assertEquals("login_ui", AuthManager.username)
        assertFalse(AuthManager.chatToken.isNullOrBlank())
        assertEquals("pw1", AuthManager.savedPassword)
    }

    @Test
    fun registerWithMismatchedConfirmationShowsErrorAndStaysOut() {
        var loggedIn = false
        rule.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }) }
        rule.onNodeWithText("没有账号？去注册").performClick()
        rule.onNodeWithText("用户名").performTextInput("mismatch_user")
        rule.onNodeWithText("密码").performTextInput("secret1")
        rule.onNodeWithText("确认密码").performTextInput("secret2")
        // The submit button may lie below the visible area, so it is scrolled to first.
        rule.onNodeWithText("注册并登录").performScrollTo().performClick()
        rule.onNodeWithText("两次输入的密码不一致").assertExists()
        assertFalse(loggedIn)
        // A rejected registration must not leave a token behind.
        assertEquals(null, AuthManager.chatToken)
    }
}

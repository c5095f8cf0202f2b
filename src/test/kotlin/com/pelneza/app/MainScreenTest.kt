/*
 * Checks that MainScreen, fed by ChatViewModel.instance, lists only the groups of the account held
 * in AuthManager.chatToken, and that tapping one passes its group id to onOpenGroup. Two accounts
 * each create a group, so one group must appear in the list and the other must not.
 */
package com.pelneza.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.MainScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Registers an account and returns only its token, which the later ChatApiClient calls and
     * AuthManager use as that user's credentials.
     */
    private fun register(name: String): String = runBlocking {
        ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", name).put("password", "pw")).getString("token")
    }

    @Test
    fun chatListShowsTheLoggedInUsersConversationsAndOpensOne() {
        StandInServer.ensureStarted()
        val me = register("list_me")
        val other = register("list_other")
        val gid = runBlocking { ChatApiClient.createGroup(me, "我的测试群", emptyList()) }
        runBlocking { ChatApiClient.createGroup(other, "别人的群", emptyList()) }
        // Makes `me` the app's user; which groups the screen shows depends on this token, as the
        // absence check on the other user's group confirms.
        AuthManager.chatToken = me
        var opened = 0
        rule.setContent {
            MainScreen(ChatViewModel.instance, onOpenGroup = { opened = it }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        // The list loads asynchronously, so this waits up to 10 s for the user's own group first;
        // checking the other group's absence before anything has loaded would pass on an empty
        // list.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("我的测试群")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("别人的群").assertDoesNotExist()
        rule.onNodeWithText("我的测试群").performClick()
        assertEquals(gid, opened)
    }
}

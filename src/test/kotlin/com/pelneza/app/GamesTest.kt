/*
 * Tests the games feature against the server that StandInServer starts once per class. The list
 * screen loads the server's manifest and reports the tapped game's id. The play screen unpacks the
 * game package into filesDir, loads the entry file into a WebView with a GameBridge registered as
 * PELNEZA, and evaluates the room-entry script once the page finishes. GameBridge.api sends
 * authenticated requests and returns each result by evaluating window.__pelnezaCallback with the
 * caller's id, while user() reports the logged-in user from AuthManager.
 */
package com.pelneza.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.screens.GameBridge
import com.pelneza.app.ui.screens.GameListScreen
import com.pelneza.app.ui.screens.GamePlayScreen
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.GameRepository
import com.pelneza.standin.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    /**
     * An activity-backed rule is used because the tests need the activity's filesDir, window and
     * setContentView.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null when
     * none is attached yet.
     */
    private fun webView(v: View = compose.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun gameListShowsTheServersManifestAndOpensTheGameById() {
        var opened: String? = null
        compose.setContent { GameListScreen(onBack = {}, onOpenGame = { opened = it }) }
        // The manifest arrives asynchronously, so the test polls up to 10 s for the game's title
        // before tapping.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("五子棋").fetchSemanticsNodes().isNotEmpty() }
        // Tapping another text in the same row must still call onOpenGame with that row's id.
        compose.onNodeWithText("双人对弈").performClick()
        assertEquals("gomoku", opened)
    }

    @Test
    fun openingAGameUnpacksItsPackageOnceAndLoadsTheEntryWithTheBridge() {
        compose.setContent { GamePlayScreen(gameId = "gomoku", roomId = 7L, onBack = {}) }
        // The WebView only appears once the package is ready, which can take a download and an
        // unzip.
        compose.waitUntil(10_000) { webView() != null }
        val web = shadowOf(webView())
        assertTrue(web.getJavascriptInterface("PELNEZA") is GameBridge)
        val entry = File(web.lastLoadedUrl.removePrefix("file://"))
        assertTrue(entry.startsWith(compose.activity.filesDir) && entry.readText().contains("PELNEZA.user()"))
        // The shadowed WebView does not load pages itself, so the test calls onPageFinished by
        // hand to trigger the room-entry script.
        web.webViewClient.onPageFinished(webView()!!, web.lastLoadedUrl)
        // One second of main-looper time lets the script evaluation posted by onPageFinished run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The room id 7 given to GamePlayScreen must appear in the evaluated call.
        assertEquals("window.__pelnezaEnterRoom && window.__pelnezaEnterRoom(7)", web.lastEvaluatedJavascript)
        // Installed already: a second call neither downloads nor unpacks again.
        entry.writeText("kept")
        // The cached manifest holds exactly one game here; ensureGameFiles must return the same
        // entry path without replacing the overwritten contents.
        assertEquals(entry, GameRepository.ensureGameFiles(compose.activity, GameRepository.readManifestCache(compose.activity).single()))
        assertEquals("kept", entry.readText())
    }

    @Test
    fun bridgeCallsTheServerWithTheUsersTokenAndGivesTheLoggedInUser() {
        // A fresh account is registered so the bridge has a real token and user id to send.
        val r = runBlocking { ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", "gamer").put("password", "pw").put("nickname", "棋手")) }
        val uid = r.getJSONObject("user").getInt("id")
        // GameBridge reads the token, id and nickname from AuthManager, so they are set before it
        // is built.
        AuthManager.chatToken = r.getString("token"); AuthManager.chatUserId = uid; AuthManager.nickname = "棋手"
        val web = WebView(compose.activity).also { compose.activity.setContentView(it) }
        val bridge = GameBridge(web)
        bridge.api("c1", "GET", "/api/auth/me", "")
        val deadline = System.currentTimeMillis() + 10_000
        // The bridge answers asynchronously; the loop idles the main looper until a script has
        // been evaluated or 10 s pass.
        while (shadowOf(web).lastEvaluatedJavascript == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        // The capture is the JavaScript string literal passed as the callback's second argument.
        val call = Regex("""window\.__pelnezaCallback\("c1", (".*")\)""").matchEntire(shadowOf(web).lastEvaluatedJavascript)!!
        // Wrapping the literal in brackets lets JSONArray unquote it, and the resulting text is
        // then parsed as the response object, so "{\"data\":{\"id\":5}}" yields id 5.
        assertEquals(uid, JSONObject(JSONArray("[${call.groupValues[1]}]").getString(0)).getJSONObject("data").getInt("id"))
        val user = JSONObject(bridge.user())
        assertEquals(uid, user.getInt("uid"))
        assertEquals("棋手", user.getString("nickname"))
    }
}

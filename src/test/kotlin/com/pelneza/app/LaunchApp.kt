package com.pelneza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.pelneza.app.network.ChatApiClient
import com.pelneza.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the stand-in server and the app under Robolectric as a user starts it (launcher activity),
 * prints what is on screen and writes screenshots to target/screenshots/.
 *   mvn -q test -Dtest=LaunchApp                               # the first screen (login page when logged out)
 *   mvn -q test -Dtest=LaunchApp -Dapp.login=alice:secret1     # registers alice on the stand-in if needed, logs in
 *   mvn -q test -Dtest=LaunchApp -Dapp.click=发现,游戏          # then taps texts, one after another
 *   mvn -q test -Dtest=LaunchApp -Dapp.seconds=30              # keeps the main loop running 30 s
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    private val server = object : ExternalResource() {
        override fun before() = StandInServer.ensureStarted()
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    private fun screenshot(name: String) {
        rule.waitForIdle()
        val dir = File("target/screenshots").apply { mkdirs() }
        android.view.WindowManagerGlobal.getInstance().windowViews.filter { it.width > 0 }.forEachIndexed { i, v ->
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File(dir, if (i == 0) "$name.png" else "$name-window$i.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${f.absolutePath} (${bmp.width}x${bmp.height})")
        }
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun run() {
        screenshot("app-start")
        System.getProperty("app.login")?.takeIf { it.contains(':') }?.let { login ->
            val (user, password) = login.split(':', limit = 2)
            runBlocking {
                try { ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", user).put("password", password)) }
                catch (_: Exception) { /* already registered */ }
            }
            rule.onNodeWithText("账号").performTextInput(user)
            rule.onNodeWithText("密码").performTextInput(password)
            rule.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
            waitForText("通讯录")
            screenshot("app-after-login")
        }
        System.getProperty("app.click")?.split(',')?.filter { it.isNotEmpty() }?.forEachIndexed { i, text ->
            waitForText(text)
            rule.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performClick()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            screenshot("app-after-click${i + 1}")
        }
        val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "0").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}

package com.pelneza.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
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
 *   mvn -q test -Dtest=LaunchApp -Dapp.login=alice:secret1 -Dapp.friend=bob -Dapp.click=更多,发起群聊,bob,完成,表情,😀,发送,长按:😀
 *       # bob (password pw-bob) registers and becomes alice's friend; "长按:" long-presses the text instead of tapping it
 *   mvn -q test -Dtest=LaunchApp -Dapp.seconds=30              # keeps the main loop running 30 s
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    private fun screenshot(name: String) {
        DeviceScreen.idle()
        val dir = File("target/screenshots").apply { mkdirs() }
        android.view.WindowManagerGlobal.getInstance().windowViews.filter { it.width > 0 }.forEachIndexed { i, v ->
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File(dir, if (i == 0) "$name.png" else "$name-window$i.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${f.absolutePath} (${bmp.width}x${bmp.height})")
        }
        println(DeviceScreen.dump())
    }

    @Test
    fun run() {
        StandInServer.ensureStarted()
        DeviceScreen.reset()
        // The user has allowed the microphone, camera and notifications: the host shows no permission dialog to answer.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { start() }
    }

    private fun start() {
        DeviceScreen.idle(1_000)
        screenshot("app-start")
        System.getProperty("app.login")?.takeIf { it.contains(':') }?.let { login ->
            val (user, password) = login.split(':', limit = 2)
            runBlocking {
                try { ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", user).put("password", password)) }
                catch (_: Exception) { /* already registered */ }
            }
            DeviceScreen.type("账号", user)
            DeviceScreen.type("密码", password)
            DeviceScreen.click("登录")
            DeviceScreen.waitForText("通讯录")
            screenshot("app-after-login")
            System.getProperty("app.friend")?.let { friend ->
                runBlocking {
                    try {
                        val token = ChatApiClient.postPublic("/api/auth/register", JSONObject().put("username", friend).put("password", "pw-$friend")).getString("token")
                        ChatApiClient.acceptFriendRequest(AuthManager.chatToken!!, ChatApiClient.sendFriendRequest(token, user))
                    } catch (_: Exception) { /* already registered and friends */ }
                }
            }
        }
        System.getProperty("app.click")?.split(',')?.filter { it.isNotEmpty() }?.forEachIndexed { i, text ->
            if (text.startsWith("长按:")) DeviceScreen.longClick(text.removePrefix("长按:")) else DeviceScreen.click(text)
            DeviceScreen.idle(2_000)
            screenshot("app-after-click${i + 1}")
        }
        val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "0").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            DeviceScreen.idle(100)
            Thread.sleep(100)
        }
    }
}

/*
 * Gives JavaScript in a WebView access to native functions. api sends an HTTP request on a
 * background thread and passes the response text, or an error JSON, to window.__pelnezaCallback
 * under the caller's id. user returns the signed-in identity as JSON, and vibrate plays a
 * millisecond pattern.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager

import org.json.JSONObject

/** WebView 与原生之间的桥接。 */
class GameBridge(private val webView: WebView) {

    /**
     * Uses the chat token when it is non-blank, and otherwise falls back to the main token or an
     * empty string.
     */
    private fun token(): String = (AuthManager.chatToken ?: "").ifBlank { AuthManager.token ?: "" }

    @JavascriptInterface
    fun api(id: String, method: String, path: String, body: String) {
        // 在后台线程发请求，结果回调给 JS
        Thread({
            // A blank method becomes GET, and a blank or literal "null" body is sent as no body.
            val resp = try {
                ChatApiClient.requestSync(
                    method.ifBlank { "GET" },
                    path,
                    if (body.isBlank() || body == "null") null else body,
                    token()
                )
            } catch (e: Exception) {
                // A failed request becomes an __error JSON, so the JS side still gets a callback
                // for this id.
                JSONObject().put("__error", e.message ?: "网络错误").toString()
            }
            // The result is posted back to the WebView's thread for evaluateJavascript. Both
            // values are quoted as string literals, so JS receives the response as text to parse.
            webView.post {
                try {
                    webView.evaluateJavascript(
                        "window.__pelnezaCallback(${JSONObject.quote(id)}, ${JSONObject.quote(resp)})", null
                    )
                } catch (e: Exception) {
                }
            }
        }, "game-bridge").apply { priority = Thread.NORM_PRIORITY }.start()
    }

    @JavascriptInterface
    fun user(): String = try {
        // A non-blank avatar that does not start with http is treated as a relative path and
        // prefixed with the chat base.
        val raw = AuthManager.avatar ?: ""
        // 相对路径拼成绝对 URL
        val avatar = if (raw.isNotBlank() && !raw.startsWith("http")) {
            "https://app.example:8443/chat" + raw
        } else raw
        JSONObject()
            .put("uid", AuthManager.chatUserId)
            .put("nickname", AuthManager.nickname ?: "")
            .put("avatar", avatar)
            .toString()
    } catch (e: Exception) {
        "{\"uid\":0,\"nickname\":\"\",\"avatar\":\"\"}"
    }

    /** pattern 是逗号分隔的毫秒数序列；只有一个数时按该时长震动一次，否则按静默、震动交替的波形播放 */
    @JavascriptInterface
    fun vibrate(pattern: String) {
        try {
            // Non-numeric entries are dropped, so "100, x, 200" yields [100, 200]. An empty result
            // returns without vibrating.
            val timings = pattern.split(",")
                .mapNotNull { it.trim().toLongOrNull() }
                .toLongArray()
            if (timings.isEmpty()) return
            val ctx = webView.context
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (!vibrator.hasVibrator()) return
            // A single value vibrates once at default amplitude. Several values form a waveform
            // with repeat index -1, so it plays once.
            vibrator.vibrate(
                if (timings.size == 1) VibrationEffect.createOneShot(timings[0], VibrationEffect.DEFAULT_AMPLITUDE)
                else VibrationEffect.createWaveform(timings, -1)
            )
        } catch (e: Exception) {
            // 静默失败
        }
    }

    @JavascriptInterface
    fun ready() {}
}

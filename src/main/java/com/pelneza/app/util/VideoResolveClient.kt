/*
 * A singleton that sorts URLs by extension or host text, wraps links through a server-side proxy,
 * and asks a resolve server to turn a web page link into playable stream addresses. The URL checks
 * are plain string tests that share no state. proxyUrl and resolve both build their addresses on
 * RESOLVE_BASE. resolve queues each request on one background thread, so requests run one at a
 * time in submission order, and onResult is called on that worker thread, not on the caller's
 * thread.
 */
package com.pelneza.app.util

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Client for the video-resolve server.
 * POST /api/video/resolve { "url": "..." } → { success, direct_url, title, thumbnail, dash_video_url, dash_audio_url, error }
 */
object VideoResolveClient {
    const val RESOLVE_BASE = "https://nas.example:8443/video"

    private val VIDEO_PLATFORM_DOMAINS = listOf(
        "bilibili.com", "b23.tv", "douyin.com", "iesdouyin.com", "v.qq.com", "qq.com",
        "youku.com", "iqiyi.com", "tudou.com", "sohu.com", "kuaishou.com", "weibo.com",
        "youtube.com", "youtu.be", "vimeo.com", "tiktok.com", "xiaohongshu.com",
        "xhslink.com", "weixin.qq.com",
    )

    /**
     * A single worker means a slow request, which can take up to 15 s to connect plus 60 s to
     * read, holds back every request queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // ── helpers ──

    private fun JSONObject.optStr(key: String): String? {
        // Treats a missing key, a JSON null, an empty string and the literal text "null" alike, so
        // {"title":""} yields null.
        if (isNull(key)) return null
        val s = optString(key)
        return if (s.isNotEmpty() && s != "null") s else null
    }

    /** True when [url] is an http(s) link that is not already a media file. */
    fun isWebVideoUrl(url: String): Boolean {
        val u = url.lowercase()
        if (isPlayableMediaUrl(u)) return false
        return u.startsWith("http://") || u.startsWith("https://")
    }

    /** True when the URL path ends with a known media extension (already a playable file). */
    fun isPlayableMediaUrl(url: String): Boolean {
        val path = try { URI(url).path ?: url } catch (_: Exception) { url }
        val dotIdx = path.substringBefore('?').lastIndexOf('.')
        if (dotIdx < 0) return false
        val ext = path.substringBefore('?').substring(dotIdx + 1).lowercase()
        return ext in listOf(
            "mp4", "mov", "m4v", "avi", "mkv", "flv", "wmv",
            "webm", "3gp", "ts", "m3u8", "mp3", "m4a", "aac",
            "wav", "flac", "ogg", "amr", "wma", "opus",
        )
    }

    /** True for FLV or live-stream style URLs. */
    fun isFlvUrl(url: String?): Boolean {
        if (url == null) return false
        val lower = url.lowercase()
        // Matches anywhere in the string, query included, so "/live/" in any position counts.
        return lower.contains(".flv") || lower.contains("live-bvc") || lower.contains("/live/")
    }

    fun isLiveUrl(url: String?): Boolean {
        if (url == null) return false
        val lower = url.lowercase()
        // Plain substring tests, so any URL containing "live-" anywhere counts as live.
        return lower.contains("live.bilibili.com") || lower.contains("live.douyin.com") ||
            lower.contains("live.163.com") || lower.contains("huya.com") ||
            lower.contains("douyu.com") || lower.contains("zhibo.qq.com") ||
            lower.contains("/live/") || lower.contains("live-")
    }

    /** HLS / DASH / FLV / TS stream URLs. */
    fun isStreamUrl(url: String?): Boolean {
        if (url.isNullOrBlank() || !url.startsWith("http")) return false
        val lower = url.lowercase()
        val path = lower.substringBefore('?')
        return path.endsWith(".m3u8") || path.endsWith(".m4s") ||
            path.endsWith(".flv") || path.endsWith(".ts") || path.endsWith(".mpd")
    }

    /** URL whose extension is one the native player handles. */
    fun isNativePlayableUrl(url: String?): Boolean {
        if (url.isNullOrBlank() || !url.startsWith("http")) return false
        val lower = url.lowercase()
        val path = lower.substringBefore('?')
        // The "" default makes a path with no dot give an empty extension, which is never in the
        // list.
        val ext = path.substringAfterLast('.', "")
        return ext in NATIVE_EXTS
    }

    /**
     * Declared after its use, but object initialisation sets it before any method of the object
     * can run.
     */
    private val NATIVE_EXTS = listOf("mp4", "m4v", "webm", "3gp", "ts", "m3u8", "mov", "m4s")

    /** Does the URL point to a file-based playable media? */
    fun isProgressiveFile(url: String?): Boolean {
        if (url.isNullOrBlank() || !url.startsWith("http")) return false
        val lower = url.lowercase()
        val path = lower.substringBefore('?')
        val ext = path.substringAfterLast('.', "")
        // Unlike isPlayableMediaUrl, this list includes m4s and leaves out m3u8 and flv.
        return ext in listOf("mp4", "m4s", "m4v", "webm", "mov", "3gp", "ts", "mp3", "m4a", "aac")
    }

    /** Wrap a URL through the server-side proxy, optionally passing a Referer. */
    fun proxyUrl(raw: String?, referer: String? = null): String? {
        if (raw.isNullOrBlank() || !raw.startsWith("http")) return null
        // Already proxied
        if (raw.contains("/api/video/proxy?")) return raw
        val sb = StringBuilder("$RESOLVE_BASE/api/video/proxy?url=")
        // The whole target is encoded so its own '?' and '&' do not split the proxy's query
        // string.
        sb.append(URLEncoder.encode(raw, "UTF-8"))
        if (!referer.isNullOrBlank()) sb.append("&referer=").append(URLEncoder.encode(referer, "UTF-8"))
        return sb.toString()
    }

    // ── network call ──

    fun resolve(
        url: String,
        onResult: (
            success: Boolean,
            directUrl: String?,
            videoTitle: String?,
            thumbnail: String?,
            errorMessage: String?,
            dashVideoUrl: String?,
            dashAudioUrl: String?,
        ) -> Unit
    ) {
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val apiUrl = "$RESOLVE_BASE/api/video/resolve"
                conn = URL(apiUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("User-Agent", "pelneza-android")

                val body = JSONObject().put("url", url).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // A non-2xx reply is read from errorStream so the server's JSON error can reach
                // onResult. A null stream leaves text empty, and JSONObject("") then throws into
                // the catch below.
                val inputStream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                val json = JSONObject(text)
                if (json.optBoolean("success", false)) {
                    val directUrl = json.optStr("direct_url")
                    val videoTitle = json.optStr("title")
                    var thumb = json.optStr("thumbnail")
                    // Decode HTML entities and force HTTPS
                    if (thumb != null) {
                        thumb = thumb.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                        if (thumb.startsWith("http://")) thumb = "https://${thumb.substring(7)}"
                    }
                    val dashVideo = json.optStr("dash_video_url")
                    val dashAudio = json.optStr("dash_audio_url")

                    // direct_url is priority, fallback to dash_video_url
                    if (!directUrl.isNullOrBlank()) {
                        onResult(true, directUrl, videoTitle, thumb, null, dashVideo, dashAudio)
                    } else if (!dashVideo.isNullOrBlank()) {
                        onResult(true, dashVideo, videoTitle, thumb, null, dashVideo, dashAudio)
                    } else {
                        onResult(false, null, null, null, "解析成功但无可用播放地址", null, null)
                    }
                } else {
                    val error = json.optStr("error")
                    onResult(false, null, null, null, error ?: "解析失败", null, null)
                }
            } catch (e: Exception) {
                // IO failures, timeouts and malformed JSON all end here, with the exception
                // message or a fixed fallback text.
                onResult(false, null, null, null, e.message ?: "网络错误", null, null)
            } finally {
                // Runs on success and on failure, releasing the connection after each request.
                conn?.disconnect()
            }
        }
    }
}

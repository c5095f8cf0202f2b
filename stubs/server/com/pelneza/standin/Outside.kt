// Stand-in for the chat server that can't be had (written for this project, data in memory): plain stand-ins for the
// outside services the app reaches (map provider, TURN, video resolver/proxy, update check, games, history-sync export).
// Paths and keys chosen here, where the app's caller is not in the tree:
//   update check  GET /chat/api/app/version -> data {version_name, version_code, download_url (relative), update_message}
//   games         GET /chat/api/games -> data [{id, name, description, version, package_url (under /chat), size}];
//                 the package is a zip with index.html
//   history sync  GET /mobile/ciallo-sync?token= -> JSON {user_id, exported_at, groups:[...], messages:[...]}
package com.pelneza.standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Outside {
    private const val VERSION_NAME = "1.0.91"
    private const val VERSION_CODE = 191
    private const val TURN_SECRET = "stand-in-turn"

    fun handle(r: Req): MockResponse? = when {
        r.on("GET", "api/geo/regeo") -> ok(place(r.qd("lat"), r.qd("lng"), "位置"))
        r.on("GET", "api/geo/nearby") -> ok(JSONArray((1..r.qi("limit", 20)).map { i ->
            val a = i * 2.4
            place(r.qd("lat") + 0.0004 * i * sin(a), r.qd("lng") + 0.0004 * i * cos(a), "附近地点 $i")
        }))
        r.on("GET", "api/geo/search") -> {
            // Results spread around a point derived from the keywords (and city), named after them.
            val kw = r.q("keywords").trim()
            val h = (kw + r.q("city")).hashCode()
            val lat = 22.0 + (h and 0xFFFF) / 6553.5
            val lng = 108.0 + (h ushr 16) / 6553.5
            ok(JSONArray(if (kw.isEmpty()) emptyList() else (1..r.qi("limit", 20)).map { i -> place(lat + 0.002 * i, lng - 0.001 * i, "$kw $i") }))
        }
        r.on("GET", "api/geo/staticmap") -> {
            r.me
            bytes(map(r.qi("w", 600).coerceIn(1, 2048), r.qi("h", 300).coerceIn(1, 2048), r.qd("lat"), r.qd("lng"), r.qi("zoom", 16)), "image/png")
        }
        r.on("GET", "api/turn-credentials") -> {
            // Time-limited TURN credentials in the usual shared-secret form: username "<expiry>:<user id>", HMAC-SHA1 password.
            val user = "${System.currentTimeMillis() / 1000 + 86_400}:${r.me.id}"
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(TURN_SECRET.toByteArray(), "HmacSHA1")) }
            val credential = Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray()))
            json(JSONObject().put("success", true).put("ttl", 86_400).put("ice_servers", JSONArray()
                .put(JSONObject().put("urls", JSONArray().put("stun:media.example:3478")))
                .put(JSONObject().put("urls", JSONArray().put("turn:media.example:3478?transport=udp").put("turn:media.example:3478?transport=tcp"))
                    .put("username", user).put("credential", credential))))
        }
        r.on("GET", "api/app/version") -> ok(JSONObject().put("version_name", VERSION_NAME).put("version_code", VERSION_CODE)
            .put("download_url", "static/pelneza.apk").put("update_message", "$VERSION_NAME 版本更新").put("size", apk().size))
        r.on("GET", "static/pelneza.apk") -> bytes(apk(), "application/vnd.android.package-archive")
        r.on("GET", "api/games") -> ok(JSONArray().put(JSONObject().put("id", "gomoku").put("name", "五子棋").put("description", "双人对弈")
            .put("version", 1).put("package_url", "/api/games/gomoku/package").put("size", game().size)))
        r.on("GET", "api/games/gomoku/package") -> bytes(game(), "application/zip")
        else -> null
    }

    /** nas.example:8443/video/...: the link resolver, its media proxy and thumbnails. */
    fun video(r: Req): MockResponse {
        val link = if (r.method == "POST") JSONObject(String(r.body)).optString("url") else r.q("url")
        val url = link.toHttpUrlOrNull() ?: return fail(400, "无效链接")
        val enc = URLEncoder.encode(link, "UTF-8")
        return when (r.path) {
            "/api/video/resolve" -> json(JSONObject().put("success", true)
                .put("title", "${url.host} ${url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "视频"}")
                .put("direct_url", "https://nas.example:8443/video/api/video/proxy?url=$enc")
                .put("thumbnail", "https://nas.example:8443/video/api/video/thumb?url=$enc"))
            "/api/video/thumb" -> bytes(map(320, 180, url.host.hashCode() / 1e7, url.encodedPath.hashCode() / 1e7, 1), "image/png")
            // No media can be fetched here: the proxy answers a minimal MP4 start (an ftyp box, then a free box naming the link).
            "/api/video/proxy" -> {
                val name = link.toByteArray()
                val box = ByteArrayOutputStream()
                DataOutputStream(box).apply {
                    writeInt(24); writeBytes("ftypisom"); writeInt(0x200); writeBytes("isommp41")
                    writeInt(8 + name.size); writeBytes("free"); write(name)
                }
                bytes(box.toByteArray(), "video/mp4")
            }
            else -> fail(404, "没有这个接口")
        }
    }

    fun syncExport(token: String?): MockResponse {
        val u = Store.tokens[token]?.let { Store.users[it] } ?: return fail(401, "未登录或登录已过期")
        val groups = Store.groupsOf(u.id)
        val o = JSONObject().put("user_id", u.id).put("exported_at", now())
            .put("groups", JSONArray(groups.map { JSONObject().put("id", it.id).put("name", it.name).put("is_private", it.isPrivate) }))
            .put("messages", JSONArray(groups.flatMap { Store.visible(it, u.id) }.sortedBy { it.id }.map { Store.msgJson(it) }))
        return bytes(o.toString().toByteArray(), "application/json")
    }

    private fun place(lat: Double, lng: Double, name: String) = JSONObject().put("lat", lat).put("lng", lng)
        .put("name", "$name（%.5f, %.5f）".format(lat, lng)).put("address", "北纬 %.4f° 东经 %.4f°".format(lat, lng))

    /** A plain map picture: a grid tinted by the coordinates, zoom sets the grid step, a red dot at the centre. */
    private fun map(w: Int, h: Int, lat: Double, lng: Double, zoom: Int): ByteArray {
        val tint = (((lat * 1000).toInt() and 0x3F) shl 16) or (((lng * 1000).toInt() and 0x3F) shl 8)
        val step = (zoom.coerceIn(1, 20) * 4).coerceAtLeast(8)
        return png(w, h) { x, y ->
            val dx = x - w / 2
            val dy = y - h / 2
            when {
                dx * dx + dy * dy < 64 -> 0xE53935
                x % step == 0 || y % step == 0 -> 0xC0C8D0 - tint
                else -> 0xF2EFE9 - tint
            }
        }
    }

    private fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (y in 0 until h) {
                z.write(0)
                for (x in 0 until w) rgb(x, y).let { z.write(it shr 16 and 255); z.write(it shr 8 and 255); z.write(it and 255) }
            }
        }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            d.writeInt(data.size)
            d.write(body)
            d.writeInt(CRC32().apply { update(body) }.value.toInt())
        }
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    private fun apk() = zip("stand-in-update.txt" to "Pelneza $VERSION_NAME ($VERSION_CODE): stand-in update package\n")

    private fun game() = zip("index.html" to """
        <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
        <title>五子棋</title></head><body><h3>五子棋</h3><p id="who"></p><p id="room">未进入房间</p>
        <script>
        var u = window.PELNEZA ? JSON.parse(PELNEZA.user()) : {};
        document.getElementById('who').textContent = '玩家：' + (u.nickname || '');
        window.__pelnezaCallback = function (id, body) {};
        window.__pelnezaEnterRoom = function (id) { document.getElementById('room').textContent = '房间 ' + id; };
        if (window.PELNEZA) PELNEZA.ready();
        </script></body></html>
    """.trimIndent())
}

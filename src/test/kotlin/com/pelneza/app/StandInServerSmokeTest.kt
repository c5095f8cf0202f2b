/*
 * Exercises the server with bare OkHttp instead of the app's client: registration and login, group
 * creation, a WebSocket message seen by both members, unread counts, recall, and an upload whose
 * bytes come back unchanged. call sends optional JSON with an optional bearer token and parses the
 * reply as an object. socket queues every incoming frame as JSON. next drains that queue until a
 * frame of the wanted type arrives.
 */
package com.pelneza.app

import com.pelneza.standin.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Smoke test of the stand-in server with plain OkHttp: accounts, a WebSocket round trip, recall, file bytes. */
@RunWith(RobolectricTestRunner::class)
class StandInServerSmokeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = StandInServer.ensureStarted()
    }

    private val client = OkHttpClient()
    private val base = "https://chat-server.example:8443/chat"

    private fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val b = Request.Builder().url(base + path)
        if (token != null) b.header("Authorization", "Bearer $token")
        // For GET the body is null, which OkHttp requires; every POST here passes a body.
        b.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        // Every reply is parsed as a JSON object; use closes the response afterwards.
        return client.newCall(b.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun account(name: String): Pair<String, Int> {
        val r = call("POST", "/api/auth/register", body = JSONObject().put("username", name).put("password", "pw-$name"))
        assertTrue(r.toString(), r.getBoolean("success"))
        val token = r.getString("token")
        // The id comes from a second call to /api/auth/me with the new token, which also shows the
        // token is accepted.
        return token to call("GET", "/api/auth/me", token).getJSONObject("data").getInt("id")
    }

    private fun socket(token: String, frames: LinkedBlockingQueue<JSONObject>): WebSocket =
        client.newWebSocket(Request.Builder().url("wss://chat-server.example:8443/chat/ws?token=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            // A failure is queued as a frame instead of being thrown. next skips it while waiting
            // for any other type, so a dropped socket ends that wait only by timeout.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { frames.add(JSONObject().put("type", "failure")) }
        })

    private fun next(frames: LinkedBlockingQueue<JSONObject>, type: String): JSONObject {
        while (true) {
            // Frames of other types are discarded. Each poll waits up to 10 s, and a frame that
            // never comes fails with an AssertionError.
            val f = frames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $type frame")
            if (f.getString("type") == type) return f
        }
    }

    @Test
    fun accountsMessagesRecallAndFiles() {
        val suffix = System.nanoTime().toString().takeLast(6)
        val (alice, aliceId) = account("alice$suffix")
        val (bob, bobId) = account("bob$suffix")
        val login = call("POST", "/api/auth/login", body = JSONObject().put("account", "alice$suffix").put("password", "pw-alice$suffix").put("client_type", "pelneza"))
        assertEquals(aliceId, login.getJSONObject("user").getInt("id"))
        assertFalse(call("POST", "/api/auth/login", body = JSONObject().put("account", "alice$suffix").put("password", "wrong")).getBoolean("success"))

        val gid = call("POST", "/api/groups", alice, JSONObject().put("name", "smoke").put("member_ids", JSONArray().put(bobId)))
            .getJSONObject("data").getInt("group_id")
        val aliceFrames = LinkedBlockingQueue<JSONObject>()
        val bobFrames = LinkedBlockingQueue<JSONObject>()
        val a = socket(alice, aliceFrames)
        val b = socket(bob, bobFrames)
        // Waits for the "connected" frame on each socket before sending, so both members are
        // connected when the message goes out.
        next(aliceFrames, "connected")
        next(bobFrames, "connected")
        // The sender gets the stored message back as well as B, and both copies must carry the
        // same id.
        a.send(JSONObject().put("type", "send").put("group_id", gid).put("msg_type", "text").put("content", "c1").put("duration", 0).put("is_private", false).toString())
        val mine = next(aliceFrames, "message").getJSONObject("data")
        val theirs = next(bobFrames, "message").getJSONObject("data")
        assertEquals(mine.getInt("id"), theirs.getInt("id"))
        // The time must be a "yyyy-MM-dd HH:mm:ss" string.
        assertTrue(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""").matches(theirs.getString("time")))
        // B has not read the group, so its only conversation reports one unread message.
        assertEquals(1, call("GET", "/api/conversations", bob).getJSONArray("data").getJSONObject(0).getInt("unread"))
        a.send(JSONObject().put("type", "recall").put("message_id", mine.getInt("id")).toString())
        assertEquals(mine.getInt("id"), next(bobFrames, "recalled").getJSONObject("data").getInt("message_id"))

        // 3000 varied bytes, so any truncated or altered download fails assertArrayEquals.
        val blob = ByteArray(3000) { (it * 31 + 7).toByte() }
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "upload.bin", blob.toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("group_id", gid.toString()).addFormDataPart("file_type", "file").addFormDataPart("duration", "0").build()
        // Alice uploads to the group and Bob downloads by the returned id, so the bytes pass from
        // one account to the other.
        val fileId = client.newCall(Request.Builder().url("$base/api/upload-file").header("Authorization", "Bearer $alice").post(upload).build())
            .execute().use { JSONObject(it.body!!.string()).getString("file_id") }
        val back = client.newCall(Request.Builder().url("$base/api/download-file?file_id=$fileId").header("Authorization", "Bearer $bob").build())
            .execute().use { it.body!!.bytes() }
        assertArrayEquals(blob, back)
        // Code 1000 is the WebSocket normal-closure status.
        a.close(1000, null)
        b.close(1000, null)
    }
}

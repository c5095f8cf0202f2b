/*
 * Wraps the chat server's HTTP API in one singleton object, and every request goes through the
 * same OkHttp client with 10 s connect and 30 s read/write timeouts. Most suspend functions move
 * the blocking OkHttp call onto Dispatchers.IO and build the URL by appending a relative path to
 * CHAT_BASE_URL; authenticated calls add a Bearer header from authHeader. The generic get, post,
 * put and delete helpers throw on any status other than 200, log 401 and 403, and pass the code to
 * fireUnauthorized, which invokes the shared onUnauthorized callback only for 401. Typed methods
 * sit on these helpers and turn the response's "data" field into model objects through their
 * fromJson factories. Uploads and byte downloads build their own requests on the same client, and
 * requestSync is a blocking variant that accepts any method.
 */
package com.pelneza.app.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelneza.app.model.ChatGroup
import com.pelneza.app.model.ChatMember
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.model.Conversation
import com.pelneza.app.model.Friend
import com.pelneza.app.model.FriendRequest
import com.pelneza.app.model.Moment
import com.pelneza.app.model.MomentComment
import com.pelneza.app.model.MomentImage
import com.pelneza.app.model.MomentLike
import com.pelneza.app.ui.theme.AuthManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat API client for the /chat/ endpoints.
 * API calls use OkHttp with Bearer token auth.
 */
object ChatApiClient {

    // HTTP client with request timeouts
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Global callback for auth failure (server returns 401).
     *  @Volatile so the network thread sees the latest assignment. */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /** Fire the 401 callback. Safe to call from any network thread. */
    private fun fireUnauthorized(httpCode: Int) {
        // Only 401 reaches the callback; a 403 passed in by the generic helpers returns here
        // without invoking it.
        if (httpCode == 401) {
            // The safe call reads the volatile field once, so a concurrent reset to null cannot
            // make invoke throw. Exceptions from the callback are swallowed, so the caller still
            // goes on to its own status check and throw.
            try { onUnauthorized?.invoke() } catch (_: Exception) {}
        }
    }

    /** Build the Authorization header value. */
    internal fun authHeader(token: String): String = "Bearer $token"

    // ── Public (no auth) requests ────────────────────────────────────────────

    /** GET without auth. Returns parsed JSON body. */
    suspend fun getPublic(path: String): org.json.JSONObject = withContext(Dispatchers.IO) {
        // The path is appended verbatim, so it must start with "/" and carry any query string
        // already encoded.
        val url = CHAT_BASE_URL + path
        val request = okhttp3.Request.Builder().url(url).get().build()
        // execute() blocks, which is why the call sits inside withContext(IO). use closes the
        // response even when the throw below fires.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: "{}"
            // isSuccessful accepts any 2xx code, unlike the authenticated helpers, which require
            // exactly 200. No unauthorized callback is fired here, and the raw body goes into the
            // message.
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $body")
            // A missing body has become "{}" and parses to an empty object. A body that is not a
            // JSON object makes the constructor throw JSONException.
            org.json.JSONObject(body)
        }
    }

    /** GET without auth returning raw bytes. */
    suspend fun getBytesPublic(path: String): ByteArray = withContext(Dispatchers.IO) {
        // Same URL rule as getPublic: a relative path appended to the chat base URL.
        val url = CHAT_BASE_URL + path
        val request = okhttp3.Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            // A response with no body yields an empty array instead of an exception.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    /** Blocking request with any HTTP method. Relative paths are resolved against the chat
     *  base URL; the auth header is only sent for a non-blank token. Returns the raw body. */
    fun requestSync(method: String, path: String, body: String?, token: String): String {
        // Any path starting with "http", which also covers "https", is used as an absolute URL.
        // Anything else is prefixed, so "/api/groups" becomes the base URL plus "/api/groups".
        val url = if (!path.startsWith("http")) CHAT_BASE_URL + path else path
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val builder = Request.Builder().url(url)
        // The method is uppercased with Locale.ROOT so "post" matches the branches and locale
        // rules cannot change the letters. GET and DELETE send no body; every other method sends
        // the given body, or "{}" when it is null.
        when (method.uppercase(Locale.ROOT)) {
            "GET" -> builder.get()
            "PUT" -> builder.put((body ?: "{}").toRequestBody(mediaType))
            "POST" -> builder.post((body ?: "{}").toRequestBody(mediaType))
            "DELETE" -> builder.delete()
            else -> builder.method(method.uppercase(Locale.ROOT), (body ?: "{}").toRequestBody(mediaType))
        }
        // A blank token such as "" or "  " sends no Authorization header, so the same function can
        // also reach public endpoints.
        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        // Unlike the suspend helpers, this runs on the caller's thread. Android forbids network
        // calls on the main thread, so callers must already be on a background thread.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // The server's "detail" field is preferred as the message. For example, a 404 with
                // body {"detail":"Not found"} throws "Not found", while a 404 with a non-JSON body
                // throws "HTTP 404".
                val msg = try { JSONObject(text).optString("detail", "HTTP ${response.code}")
                } catch (_: Exception) { "HTTP ${response.code}" }
                throw Exception(msg)
            }
            // The raw text is returned unparsed and is "" when the response had no body.
            return text
        }
    }

    /** POST without auth. Returns parsed JSON body. */
    suspend fun postPublic(path: String, jsonBody: org.json.JSONObject): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // Relative path only; unlike requestSync, an absolute URL here would still be prefixed
            // with the base URL.
            val url = CHAT_BASE_URL + path
            val body = jsonBody.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = okhttp3.Request.Builder()
                .url(url)
                .header("Content-Type", "application/json")
                .post(body)
                .build()
            // use guarantees the response body is closed on both the success and the error path.
            client.newCall(request).execute().use { response ->
                val respBody = response.body?.string() ?: "{}"
                if (!response.isSuccessful) {
                    // Same detail-or-code message rule as requestSync, with a 2xx range check from
                    // isSuccessful.
                    val msg = try { org.json.JSONObject(respBody).optString("detail", "HTTP ${response.code}")
                    } catch (_: Exception) { "HTTP ${response.code}" }
                    throw Exception(msg)
                }
                // A success with no body parses the "{}" fallback into an empty object.
                org.json.JSONObject(respBody)
            }
        }

    /** Download mobile sync export as binary data. No auth header. */
    suspend fun downloadSyncExport(token: String): ByteArray = withContext(Dispatchers.IO) {
        // The token travels in the query string and is URL-encoded, so characters like "+", "&" or
        // "=" cannot split or alter the parameter. This host is fixed and not built from
        // CHAT_BASE_URL.
        val url = "https://chat-server.example:8443/mobile/ciallo-sync?token=${java.net.URLEncoder.encode(token, "UTF-8")}"
        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .build()
        // Any non-2xx status throws with only the code; a missing body returns an empty array.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    // ── Generic requests ─────────────────────────────────────────────────────

    suspend fun get(path: String, token: String): JSONObject = withContext(Dispatchers.IO) {
        // The generic get, post, put and delete share one pattern: a Bearer header, auth-status
        // logging, a strict 200 check, and JSON object parsing.
        val request = Request.Builder()
            .url(CHAT_BASE_URL + path)
            .header("Authorization", authHeader(token))
            .get()
            .build()
        // The auth status is checked before the body is read, so the callback fires even though
        // the non-200 throw follows immediately.
        client.newCall(request).execute().use { resp ->
            if (resp.code == 401 || resp.code == 403) {
                // Both 401 and 403 are logged with the path, but only 401 goes on to trigger the
                // callback.
                android.util.Log.w("GreenLine", "HTTP ${resp.code} from $path — token may be invalid")
                fireUnauthorized(resp.code)
            }
            val text = resp.body?.string() ?: ""
            // Only exactly 200 counts as success; 201 or 204 also throw, with the code and raw
            // body in the message.
            if (resp.code != 200) {
                throw Exception("API ${resp.code}: $text")
            }
            // The body must be a JSON object; a top-level array or empty text throws
            // JSONException.
            JSONObject(text)
        }
    }

    /**
     * When jsonBody is null, "{}" is sent instead, because OkHttp's post() requires a non-null
     * body.
     */
    suspend fun post(path: String, token: String, jsonBody: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Unlike requestSync, the media type here carries no charset parameter.
            val body = jsonBody?.toString()?.toRequestBody("application/json".toMediaType())
                ?: "{}".toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(CHAT_BASE_URL + path)
                .header("Authorization", authHeader(token))
                .post(body)
                .build()
            // Same status handling as get: log 401/403, pass the code to fireUnauthorized, then
            // reject anything but 200.
            client.newCall(request).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) {
                    android.util.Log.w("GreenLine", "HTTP ${resp.code} from $path — token may be invalid")
                    fireUnauthorized(resp.code)
                }
                val text = resp.body?.string() ?: ""
                if (resp.code != 200) {
                    throw Exception("API ${resp.code}: $text")
                }
                JSONObject(text)
            }
        }

    /**
     * DELETE is sent without a body; the response still has to be a 200 JSON object.
     */
    suspend fun delete(path: String, token: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(CHAT_BASE_URL + path)
            .header("Authorization", authHeader(token))
            .delete()
            .build()
        client.newCall(request).execute().use { resp ->
            if (resp.code == 401 || resp.code == 403) {
                android.util.Log.w("GreenLine", "HTTP ${resp.code} from $path — token may be invalid")
                fireUnauthorized(resp.code)
            }
            val text = resp.body?.string() ?: ""
            if (resp.code != 200) {
                throw Exception("API ${resp.code}: $text")
            }
            JSONObject(text)
        }
    }

    /**
     * Mirrors post: a null jsonBody becomes "{}", because OkHttp's put() also requires a body.
     */
    suspend fun put(path: String, token: String, jsonBody: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val body = jsonBody?.toString()?.toRequestBody("application/json".toMediaType())
                ?: "{}".toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(CHAT_BASE_URL + path)
                .header("Authorization", authHeader(token))
                .put(body)
                .build()
            // Same auth logging, callback and strict-200 rule as the other generic helpers.
            client.newCall(request).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) {
                    android.util.Log.w("GreenLine", "HTTP ${resp.code} from $path — token may be invalid")
                    fireUnauthorized(resp.code)
                }
                val text = resp.body?.string() ?: ""
                if (resp.code != 200) {
                    throw Exception("API ${resp.code}: $text")
                }
                JSONObject(text)
            }
        }

    // ── Clear / Sync ────────────────────────────────────────────────────────

    /** Ack a clear. */
    suspend fun ackClear(token: String): JSONObject {
        // No body is passed, so post sends "{}".
        return post("/api/clear/ack", token)
    }

    // ── File upload/download ─────────────────────────────────────────────────

    /** Upload a file to the chat server. Returns file_id on success. */
    suspend fun uploadFile(
        token: String,
        groupId: Int,
        fileType: String,
        data: ByteArray,
        duration: Int = 0
    ): String = withContext(Dispatchers.IO) {
        // fileType picks the file name extension. An unrecognised type such as "file" gets "bin",
        // but the original fileType is still sent unchanged in the form field below.
        val ext = when (fileType) {
            "image" -> "jpg"
            "video" -> "mp4"
            "audio" -> "aac"
            else -> "bin"
        }
        // Must stay in step with the extension mapping above; unknown types go as
        // application/octet-stream.
        val mimeType = when (fileType) {
            "image" -> "image/jpeg"
            "video" -> "video/mp4"
            "audio" -> "audio/aac"
            else -> "application/octet-stream"
        }

        // A multipart form with the file part named "upload.<ext>", plus group_id, file_type and
        // duration as text fields; duration defaults to 0 for non-media files.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "upload.$ext",
                data.toRequestBody(mimeType.toMediaType()))
            .addFormDataPart("group_id", groupId.toString())
            .addFormDataPart("file_type", fileType)
            .addFormDataPart("duration", duration.toString())
            .build()

        // Built by string template, which gives the same result as CHAT_BASE_URL plus the path in
        // the generic helpers.
        val request = Request.Builder()
            .url("$CHAT_BASE_URL/api/upload-file")
            .header("Authorization", authHeader(token))
            .post(requestBody)
            .build()

        // This path neither logs nor fires the unauthorized callback; a 401 just throws like any
        // other non-200 code.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (resp.code != 200) {
                throw Exception("Upload failed ${resp.code}: $text")
            }
            val json = JSONObject(text)
            // getString throws JSONException if the server omits file_id, so the caller never gets
            // an empty id.
            json.getString("file_id")
        }
    }

    /** Upload an avatar image to the chat server. Returns avatar_url on success. */
    suspend fun uploadAvatar(token: String, data: ByteArray, mimeType: String = "image/jpeg"): String = withContext(Dispatchers.IO) {
        // The first substring match wins: "image/png" gives "png" and "image/webp" gives "webp".
        // Anything unmatched, such as "image/heic", gets "jpg" but is still sent with its own mime
        // type.
        val ext = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("gif") -> "gif"
            mimeType.contains("webp") -> "webp"
            else -> "jpg"
        }
        // A single form part named "avatar"; the request carries no other fields.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("avatar", "avatar.$ext", data.toRequestBody(mimeType.toMediaType()))
            .build()
        val request = Request.Builder()
            .url("$CHAT_BASE_URL/api/avatar/upload")
            .header("Authorization", authHeader(token))
            .post(requestBody)
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // Any non-200 status throws with the code and body; no unauthorized callback is fired.
            if (resp.code != 200) throw Exception("Avatar upload failed ${resp.code}: $text")
            val json = JSONObject(text)
            // getString throws if avatar_url is missing from the response.
            json.getString("avatar_url")
        }
    }

    /** Update nickname. Returns new nickname on success. */
    suspend fun updateProfile(token: String, nickname: String): String = withContext(Dispatchers.IO) {
        // Only the nickname key is sent.
        val body = JSONObject().apply { put("nickname", nickname) }
        // put already switches to IO; nesting withContext on the same dispatcher is harmless.
        val resp = put("/api/user/profile", token, body)
        // Expects {"data":{"nickname":...}}; either key missing throws JSONException.
        resp.getJSONObject("data").getString("nickname")
    }

    /** Toggle invisible mode. */
    suspend fun setInvisible(token: String, invisible: Boolean): JSONObject = withContext(Dispatchers.IO) {
        // The Boolean is sent as a JSON true or false.
        val body = JSONObject().apply { put("invisible", invisible) }
        // Only the "data" object is returned, and its absence throws.
        put("/api/user/invisible", token, body).getJSONObject("data")
    }

    /** Download an avatar image from the chat server with a simple GET. */
    suspend fun loadAvatar(avatarUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        // Every failure, whether network error, bad status or undecodable bytes, ends as null
        // instead of an exception.
        try {
            // avatarUrl is treated as a path relative to the chat base and is sent without an auth
            // header.
            val fileUrl = CHAT_BASE_URL + avatarUrl
            val request = Request.Builder().url(fileUrl).get().build()
            client.newCall(request).execute().use { resp ->
                if (resp.code != 200) return@withContext null
                val fullBytes = resp.body?.bytes() ?: return@withContext null
                // An inSampleSize of 1 decodes at full resolution, with no downscaling.
                val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                // decodeByteArray returns null when the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(fullBytes, 0, fullBytes.size, options)
            }
        } catch (e: Exception) { null }
    }

    /** Download a file by file_id. Returns raw bytes. */
    suspend fun downloadFile(token: String, fileId: String): ByteArray = withContext(Dispatchers.IO) {
        // fileId goes into the query string as given.
        val request = Request.Builder()
            .url("$CHAT_BASE_URL/api/download-file?file_id=$fileId")
            .header("Authorization", authHeader(token))
            .get()
            .build()
        // Any status other than 200 throws with only the code; a missing body returns an empty
        // array.
        client.newCall(request).execute().use { resp ->
            if (resp.code != 200) {
                throw Exception("Download failed ${resp.code}")
            }
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /** Download raw bytes (non-JSON response) from a chat server path with auth token. */
    suspend fun getBytes(path: String, token: String): ByteArray = withContext(Dispatchers.IO) {
        // A general authenticated byte download; geoStaticMap goes through it.
        val req = Request.Builder()
            .url(CHAT_BASE_URL + path)
            .header("Authorization", authHeader(token))
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code != 200) throw Exception("getBytes $path → ${resp.code}")
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    // ── Geo ──────────────────────────────────────────────────────────────────

    suspend fun geoRegeo(token: String, lat: Double, lng: Double): JSONObject =
        get("/api/geo/regeo?lat=$lat&lng=$lng", token)

    /**
     * limit defaults to 20, and the coordinates are formatted with Kotlin's default
     * Double-to-string conversion.
     */
    suspend fun geoNearby(token: String, lat: Double, lng: Double, limit: Int = 20): JSONObject =
        get("/api/geo/nearby?lat=$lat&lng=$lng&limit=$limit", token)

    suspend fun geoSearch(token: String, keywords: String, city: String = "", limit: Int = 20): JSONObject {
        // URLEncoder applies form encoding, so a space becomes "+" and non-ASCII text becomes
        // UTF-8 percent escapes.
        val enc = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
        // An empty city is still sent, as "city=" with no value.
        return get("/api/geo/search?keywords=${enc(keywords)}&city=${enc(city)}&limit=$limit", token)
    }

    /**
     * The query parameters pass straight through to getBytes, which throws on any non-200 status.
     */
    suspend fun geoStaticMap(token: String, lat: Double, lng: Double,
                             zoom: Int = 16, w: Int = 600, h: Int = 300): ByteArray =
        getBytes("/api/geo/staticmap?lat=$lat&lng=$lng&zoom=$zoom&w=$w&h=$h", token)

    // ── Typed API methods ────────────────────────────────────────────────────

    /** List user's conversations. */
    suspend fun fetchConversations(token: String): List<Conversation> {
        // Expects a top-level "data" array; a missing key throws JSONException, and elements are
        // mapped in server order.
        val json = get("/api/conversations", token)
        val arr = json.getJSONArray("data")
        return (0 until arr.length()).map { Conversation.fromJson(arr.getJSONObject(it)) }
    }

    /** List friends. */
    suspend fun fetchFriends(token: String): List<Friend> {
        // Same envelope as conversations; each element becomes a Friend through Friend.fromJson.
        val json = get("/api/friends", token)
        val arr = json.getJSONArray("data")
        return (0 until arr.length()).map { Friend.fromJson(arr.getJSONObject(it)) }
    }

    /** List friend requests. */
    suspend fun fetchFriendRequests(token: String, direction: String = "incoming"): List<FriendRequest> {
        // direction defaults to "incoming" and is placed in the query as given.
        val json = get("/api/friends/requests?direction=$direction", token)
        val arr = json.getJSONArray("data")
        return (0 until arr.length()).map { FriendRequest.fromJson(arr.getJSONObject(it)) }
    }

    /** Search users by keyword. */
    suspend fun searchUsers(token: String, keyword: String): List<Friend> {
        // The keyword is form-encoded and sent as the username parameter, and the results reuse
        // the Friend model.
        val encoded = java.net.URLEncoder.encode(keyword, "UTF-8")
        val json = get("/api/users/search?username=$encoded", token)
        val arr = json.getJSONArray("data")
        return (0 until arr.length()).map { Friend.fromJson(arr.getJSONObject(it)) }
    }

    /** Send friend request. Returns request_id on success. */
    suspend fun sendFriendRequest(token: String, username: String, message: String = ""): Int {
        // message defaults to "", so the key is always present in the body.
        val body = JSONObject().put("username", username).put("message", message)
        val json = post("/api/friends/requests", token, body)
        // optInt yields 0 when request_id is absent, whereas the group-creating methods use
        // getInt, which throws.
        return json.getJSONObject("data").optInt("request_id")
    }

    suspend fun acceptFriendRequest(token: String, reqId: Int) {
        // An explicit empty JSONObject sends the same "{}" body that a null argument would.
        post("/api/friends/requests/$reqId/accept", token, JSONObject())
    }

    suspend fun rejectFriendRequest(token: String, reqId: Int) {
        // The response is discarded; only a non-200 status surfaces, as an exception.
        post("/api/friends/requests/$reqId/reject", token, JSONObject())
    }

    /** Delete a friend. */
    suspend fun deleteFriend(token: String, friendId: Int) {
        // The result is ignored, so success means only that no exception was thrown.
        delete("/api/friends/$friendId", token)
    }

    /** Get friend detail. */
    suspend fun getFriendDetail(token: String, friendId: Int): JSONObject =
        get("/api/friends/$friendId", token)

    /** Edit friend remark/phone. */
    suspend fun updateFriendRemark(token: String, friendId: Int, remark: String, phone: String) {
        // Both fields are always sent, even when empty strings.
        val body = JSONObject().put("remark", remark).put("phone", phone)
        put("/api/friends/$friendId", token, body)
    }

    /** Toggle blacklist. */
    suspend fun blockFriend(token: String, friendId: Int) {
        // No target state is sent, so the resulting blocked or unblocked state depends only on the
        // server.
        post("/api/friends/$friendId/block", token, JSONObject())
    }

    /** Pin/unpin a conversation. */
    suspend fun pinConversation(token: String, groupId: Int, pinned: Boolean) {
        // The Boolean is encoded as the integer 1 or 0, not as true or false.
        val body = JSONObject().put("pinned", if (pinned) 1 else 0)
        post("/api/groups/$groupId/pin", token, body)
    }

    /** Clear all messages in a group. */
    suspend fun clearGroupMessages(token: String, groupId: Int) {
        // Uses the "clear" endpoint, while clearMineConversation below uses "clear-mine"; both
        // send an empty body.
        post("/api/groups/$groupId/clear", token, JSONObject())
    }

    /** Clear only the current user's messages in a group. */
    suspend fun clearMineConversation(token: String, groupId: Int) {
        post("/api/groups/$groupId/clear-mine", token, JSONObject())
    }

    /** Set conversation background color. */
    suspend fun setGroupBg(token: String, groupId: Int, bgColor: String?) {
        // A null colour is written as JSONObject.NULL, because org.json's put with a null value
        // removes the key instead of sending "bg_color": null.
        val body = JSONObject().apply {
            if (bgColor != null) put("bg_color", bgColor)
            else put("bg_color", JSONObject.NULL)
        }
        post("/api/groups/$groupId/bg", token, body)
    }

    /** Create/get private 1-to-1 group with a peer. Returns group_id. */
    suspend fun createPrivateGroup(token: String, peerId: Int): Int {
        // peer_id is the only field sent.
        val body = JSONObject().put("peer_id", peerId)
        val json = post("/api/private/groups", token, body)
        // getInt throws if data or group_id is missing, so the caller never receives a default id.
        return json.getJSONObject("data").getInt("group_id")
    }

    /** List user's groups. */
    suspend fun fetchGroups(token: String): List<ChatGroup> {
        // The same data-array envelope, mapped through ChatGroup.fromJson.
        val json = get("/api/groups", token)
        val arr = json.getJSONArray("data")
        return (0 until arr.length()).map { ChatGroup.fromJson(arr.getJSONObject(it)) }
    }

    /** Get group detail including members. Returns Triple(members, ownerId, myJoinedAt). */
    suspend fun fetchGroupDetail(token: String, groupId: Int): Triple<List<ChatMember>, Int, String?> {
        val json = get("/api/groups/$groupId", token)
        val data = json.getJSONObject("data")
        // owner_id falls back to 0 when absent.
        val ownerId = data.optInt("owner_id", 0)
        // A missing members array becomes an empty list instead of throwing.
        val arr = data.optJSONArray("members") ?: JSONArray()
        val members = (0 until arr.length()).map { ChatMember.fromJson(arr.getJSONObject(it)) }
        // The current user id is read from AuthManager at call time, so it must be set before this
        // runs.
        val myId = AuthManager.chatUserId
        // Example: if the members have ids 5 and 9 and chatUserId is 9, the result is member 9's
        // joinedAt. If no member matches, the result is null.
        val myJoinedAt = members.firstOrNull { it.id == myId }?.joinedAt
        return Triple(members, ownerId, myJoinedAt)
    }

    /** Create a group. Returns group_id. */
    suspend fun createGroup(token: String, name: String, memberIds: List<Int>): Int {
        // JSONArray(memberIds) serialises the list as a plain array, for example [3, 7].
        val body = JSONObject().also {
            it.put("name", name)
            it.put("member_ids", JSONArray(memberIds))
        }
        val json = post("/api/groups", token, body)
        // group_id is required; its absence throws JSONException.
        return json.getJSONObject("data").getInt("group_id")
    }

    /** Join group. */
    suspend fun joinGroup(token: String, groupId: Int) {
        // No body argument, so post sends "{}".
        post("/api/groups/$groupId/join", token)
    }

    /** Leave group. */
    suspend fun leaveGroup(token: String, groupId: Int) {
        post("/api/groups/$groupId/leave", token)
    }

    /** Set a group nickname for current user. */
    suspend fun setGroupNickname(token: String, groupId: Int, nickname: String) {
        // Posts to the same endpoint with the same body shape as updateNickname further down.
        val body = JSONObject().also { it.put("nickname", nickname) }
        post("/api/groups/$groupId/nickname", token, body)
    }

    /** Invite members. */
    suspend fun inviteMembers(token: String, groupId: Int, memberIds: List<Int>) {
        // The ids are sent as a JSON array under member_ids.
        val body = JSONObject().also { it.put("member_ids", JSONArray(memberIds)) }
        post("/api/groups/$groupId/invite", token, body)
    }

    /** Dismiss a group. */
    suspend fun dismissGroup(token: String, groupId: Int) {
        post("/api/groups/$groupId/dismiss", token)
    }

    /** Transfer group ownership. */
    suspend fun transferGroupOwner(token: String, groupId: Int, targetUserId: Int): JSONObject {
        // Returns the whole response object rather than its "data" field.
        val body = JSONObject().apply { put("user_id", targetUserId) }
        return post("/api/groups/$groupId/transfer", token, body)
    }

    /** Set/unset admin permission. */
    suspend fun setGroupAdmin(token: String, groupId: Int, targetUserId: Int, isAdmin: Boolean): JSONObject {
        // is_admin goes as a JSON Boolean, unlike pinConversation's 1/0.
        val body = JSONObject().apply {
            put("user_id", targetUserId)
            put("is_admin", isAdmin)
        }
        return post("/api/groups/$groupId/set-admin", token, body)
    }

    /** Kick a member. */
    suspend fun kickMember(token: String, groupId: Int, userId: Int) {
        // user_id is the only field sent.
        val body = JSONObject().also { it.put("user_id", userId) }
        post("/api/groups/$groupId/kick", token, body)
    }

    /** Get pending join requests. */
    suspend fun getJoinRequests(token: String, groupId: Int): JSONObject {
        // The raw response is returned unparsed, leaving the structure to the caller.
        return get("/api/groups/$groupId/requests", token)
    }

    /** Approve a join request. */
    suspend fun approveJoinRequest(token: String, groupId: Int, userId: Int): JSONObject {
        // The user id is part of the path, and the body is the default "{}".
        return post("/api/groups/$groupId/requests/$userId/approve", token)
    }

    /** Reject a join request. */
    suspend fun rejectJoinRequest(token: String, groupId: Int, userId: Int): JSONObject {
        // Same shape as approveJoinRequest; only the final path segment differs.
        return post("/api/groups/$groupId/requests/$userId/reject", token)
    }

    /** Rename group. */
    suspend fun renameGroup(token: String, groupId: Int, name: String) {
        // name is the only field sent.
        val body = JSONObject().also { it.put("name", name) }
        post("/api/groups/$groupId/rename", token, body)
    }

    /** Fetch messages for a group. */
    suspend fun fetchMessages(token: String, groupId: Int, offset: Int = 0, limit: Int = 20): List<ChatMessage> {
        // offset and limit page through results, starting at 0 with 20 per call by default.
        val json = get("/api/messages/unread?group_id=$groupId&offset=$offset&limit=$limit", token)
        val arr = json.getJSONArray("data")
        // Read once, then passed to every ChatMessage.fromJson call.
        val myId = AuthManager.chatUserId
        return (0 until arr.length()).map { ChatMessage.fromJson(arr.getJSONObject(it), myId) }
    }

    /** Mark messages in a group as read. */
    suspend fun markMessagesRead(token: String, groupId: Int) {
        // group_id goes in the query string, and the body is an empty object.
        post("/api/messages/read?group_id=$groupId", token, JSONObject())
    }

    /** Delete a single message. */
    suspend fun deleteMessage(token: String, messageId: Int): JSONObject {
        // Returns the full response object rather than its "data" field.
        return delete("/api/messages/$messageId/delete", token)
    }

    /** Update group nickname. */
    suspend fun updateNickname(token: String, groupId: Int, nickname: String) {
        val body = JSONObject().put("nickname", nickname)
        // Same request as setGroupNickname.
        post("/api/groups/$groupId/nickname", token, body)
    }

    // ── Group Settings / Announcement / Search ───────────────────────────────

    /** Get group settings. */
    suspend fun getGroupSettings(token: String, groupId: Int): JSONObject {
        // The raw response object is returned to the caller.
        return get("/api/groups/$groupId/settings", token)
    }

    /** Update group settings. */
    suspend fun updateGroupSettings(token: String, groupId: Int, payload: JSONObject): JSONObject {
        // The payload is forwarded unchanged, so its keys are whatever the caller builds.
        return post("/api/groups/$groupId/settings", token, payload)
    }

    /** Update group announcement. */
    suspend fun updateGroupAnnouncement(token: String, groupId: Int, announcement: String): JSONObject {
        // announcement is the only field sent.
        val body = JSONObject().also { it.put("announcement", announcement) }
        return post("/api/groups/$groupId/announcement", token, body)
    }

    /** Search messages in a group. */
    suspend fun searchGroupMessages(token: String, groupId: Int, keyword: String): JSONObject {
        // The keyword is form-encoded before going into the query string.
        val encoded = java.net.URLEncoder.encode(keyword, "UTF-8")
        return get("/api/groups/$groupId/messages/search?keyword=$encoded", token)
    }

    /** Get saved group chats. */
    suspend fun getSavedGroups(token: String): JSONObject =
        get("/api/groups/saved-list", token)

    /**
     * A getter, so each access returns the same string. The paths appended to it must start with
     * "/", and the uses earlier in the object work because it is evaluated on access.
     */
    internal val CHAT_BASE_URL: String
        get() = "https://chat-server.example:8443/chat"

    // ── Moments / 朋友圈 ─────────────────────────────────────────────────────

    /** Fetch feed. Returns (moments, hasMore). Cursor-based: pass beforeId = lowest id you already have. */
    suspend fun fetchMoments(token: String, beforeId: Int = 0, limit: Int = 20): Pair<List<Moment>, Boolean> {
        // before_id is always sent, as 0 on the default first call.
        val json = get("/api/moments?before_id=$beforeId&limit=$limit", token)
        val arr = json.getJSONArray("data")
        val moments = (0 until arr.length()).map { Moment.fromJson(arr.getJSONObject(it)) }
        // A missing has_more becomes false, so paging callers stop instead of looping.
        return moments to json.optBoolean("has_more", false)
    }

    /** Fetch one user's timeline. Same pagination as fetchMoments. */
    suspend fun fetchUserMoments(token: String, uid: Int, beforeId: Int = 0, limit: Int = 20): Pair<List<Moment>, Boolean> {
        // Same cursor and has_more handling as fetchMoments, under the user's path.
        val json = get("/api/moments/user/$uid?before_id=$beforeId&limit=$limit", token)
        val arr = json.getJSONArray("data")
        val moments = (0 until arr.length()).map { Moment.fromJson(arr.getJSONObject(it)) }
        return moments to json.optBoolean("has_more", false)
    }

    /** Fetch one moment by id. */
    suspend fun fetchMoment(token: String, mid: Int): Moment {
        val json = get("/api/moments/$mid", token)
        // Expects a "data" object; its absence throws JSONException.
        return Moment.fromJson(json.getJSONObject("data"))
    }

    /**
     * Publish a moment. images: list of MomentImage (file_id + w + h, and type/duration/thumb for a
     * video), may be empty for text-only.
     * Returns created Moment from server.
     */
    suspend fun publishMoment(
        token: String,
        content: String,
        images: List<MomentImage>,
        location: String = "",
        visibility: String = "public"
    ): Moment {
        // Each entry always carries file_id, w and h; type, duration and thumb are added only when
        // isVideo is true.
        val imgArr = JSONArray().apply {
            images.forEach { img ->
                put(JSONObject().put("file_id", img.fileId).put("w", img.w).put("h", img.h).apply {
                    // apply returns the same object, so the video fields end up in the element put
                    // into the array.
                    if (img.isVideo) put("type", img.type).put("duration", img.duration).put("thumb", img.thumb)
                })
            }
        }
        // All four fields are always sent; a text-only moment sends "images": [].
        val body = JSONObject()
            .put("content", content)
            .put("images", imgArr)
            .put("location", location)
            .put("visibility", visibility)
        val json = post("/api/moments", token, body)
        // Returns the server's version of the moment, parsed from "data".
        return Moment.fromJson(json.getJSONObject("data"))
    }

    /** Delete own moment. */
    suspend fun deleteMoment(token: String, mid: Int) {
        // The response is ignored; a non-200 status still throws.
        delete("/api/moments/$mid", token)
    }

    /** Like or unlike. Returns updated likes list. */
    suspend fun likeMoment(token: String, mid: Int, on: Boolean): List<MomentLike> {
        // true POSTs and false DELETEs to the same like path; both responses are read the same
        // way.
        val json = if (on) post("/api/moments/$mid/like", token, JSONObject())
                   else delete("/api/moments/$mid/like", token)
        // A missing likes array yields an empty list.
        val arr = json.getJSONObject("data").optJSONArray("likes") ?: JSONArray()
        // Entries that are not JSON objects are skipped, and mapNotNull drops them from the
        // result.
        return (0 until arr.length()).mapNotNull { MomentLike.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** Append a comment (or a reply when replyToId > 0). Returns the new comments list. */
    suspend fun addMomentComment(token: String, mid: Int, content: String, replyToId: Int = 0): List<MomentComment> {
        // reply_to_id is always sent, as 0 for a top-level comment.
        val body = JSONObject().put("content", content).put("reply_to_id", replyToId)
        val json = post("/api/moments/$mid/comments", token, body)
        // The full comment list from the response replaces the caller's copy; a missing list gives
        // an empty one.
        val arr = json.getJSONObject("data").optJSONArray("comments") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { MomentComment.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** Delete a comment. Returns the full new comments list. */
    suspend fun deleteMomentComment(token: String, mid: Int, cid: Int): List<MomentComment> {
        // Both ids are placed in the path.
        val json = delete("/api/moments/$mid/comments/$cid", token)
        val arr = json.getJSONObject("data").optJSONArray("comments") ?: JSONArray()
        // Same parsing as addMomentComment, including skipping entries that are not objects.
        return (0 until arr.length()).mapNotNull { MomentComment.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** Upload a moment image with the given file_type. Returns file_id. */
    suspend fun uploadMomentImage(token: String, data: ByteArray, fileType: String = "image"): String =
        withContext(Dispatchers.IO) {
            // The file part is always named "img.jpg" with type image/jpeg whatever fileType is;
            // group_id and duration are both sent as "0".
            val requestBody = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "img.jpg",
                    data.toRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("group_id", "0")
                .addFormDataPart("file_type", fileType)
                .addFormDataPart("duration", "0")
                .build()
            val request = okhttp3.Request.Builder()
                .url("$CHAT_BASE_URL/api/upload-file")
                .header("Authorization", authHeader(token))
                .post(requestBody)
                .build()
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Any non-200 status throws with the code and body; no unauthorized callback is
                // fired.
                if (resp.code != 200) throw Exception("Moment upload failed ${resp.code}: $text")
                // getString throws if file_id is absent.
                JSONObject(text).getString("file_id")
            }
        }

    /** Unread moments count since the given id. */
    suspend fun fetchMomentFeedCount(token: String, sinceId: Int = 0): Int {
        // since_id defaults to 0.
        val json = get("/api/moments/feed-count?since_id=$sinceId", token)
        // A missing count reads as 0.
        return json.getJSONObject("data").optInt("count", 0)
    }

    /**
     * A getter returning a fixed WebSocket URL on the same host; it is not derived from
     * CHAT_BASE_URL.
     */
    val CHAT_WS_URL: String
        get() = "wss://chat-server.example:8443/chat/ws"
}

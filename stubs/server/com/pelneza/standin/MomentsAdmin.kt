// Stand-in for the chat server that can't be had (written for this project, data in memory): moments and the admin channel.
// Keys chosen where the client is silent: admin-login answers {success, token, user, need_set_password};
// stats answers data {users, online, groups, messages, files, moments, by_month:[{month, count}]};
// register_mode is open / approval / closed; a disabled user has status "disabled".
// clearing one user's messages pushes clear_messages with before_id -1 (the app then drops that sender's messages).
package com.pelneza.standin

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object MomentsAdmin {
    fun handle(r: Req): MockResponse? = when {
        r.on("GET", "api/moments") -> page(r, null)
        r.on("GET", "api/moments/user/{}") -> page(r, r.arg())
        r.on("GET", "api/moments/feed-count") -> ok(JSONObject().put("count", Store.moments.tailMap(r.qi("since_id"), false).values
            .count { it.userId != r.me.id && canSee(r.me.id, it) }))
        r.on("GET", "api/moments/{}") -> ok(Store.momentJson(r.me.id, moment(r)))
        r.on("POST", "api/moments") -> {
            // Each image keeps what the client sent (file_id, w, h and for a video type/duration/thumb); a missing
            // type comes from the file_type given at upload.
            val images = r.json.optJSONArray("images") ?: JSONArray()
            for (i in 0 until images.length()) {
                val img = images.optJSONObject(i) ?: JSONObject().put("file_id", images.getString(i)).also { images.put(i, it) }
                if (!img.has("type")) img.put("type", if (Store.files[img.optString("file_id")]?.type == "video") "video" else "image")
            }
            val content = r.json.optString("content")
            if (content.isEmpty() && images.length() == 0) throw Fail(400, "内容不能为空")
            val mo = Moment(Store.nextId("moment"), r.me.id, content, images, r.json.optString("location"), r.json.optString("visibility", "public"))
            Store.moments[mo.id] = mo
            ok(Store.momentJson(r.me.id, mo))
        }
        r.on("DELETE", "api/moments/{}") -> {
            val mo = moment(r)
            if (mo.userId != r.me.id) throw Fail(403, "只能删除自己的动态")
            Store.moments.remove(mo.id)
            ok()
        }
        r.on("POST", "api/moments/{}/like") || r.on("DELETE", "api/moments/{}/like") -> {
            val mo = moment(r)
            if (r.method == "POST") mo.likes.add(r.me.id) else mo.likes.remove(r.me.id)
            ok(JSONObject().put("likes", Store.likesJson(mo)))
        }
        r.on("POST", "api/moments/{}/comments") -> {
            val mo = moment(r)
            val content = r.json.optString("content").trim().ifEmpty { throw Fail(400, "评论不能为空") }
            val replyTo = r.json.optInt("reply_to_id").takeIf { it != 0 }?.let { id -> mo.comments.firstOrNull { it.id == id } ?: throw Fail(404, "评论不存在") }
            mo.comments.add(Comment(Store.nextId("comment"), r.me.id, replyTo, content))
            ok(JSONObject().put("comments", Store.commentsJson(mo)))
        }
        r.on("DELETE", "api/moments/{}/comments/{}") -> {
            val mo = moment(r)
            val c = mo.comments.firstOrNull { it.id == r.arg(1) } ?: throw Fail(404, "评论不存在")
            if (c.userId != r.me.id && mo.userId != r.me.id) throw Fail(403, "不能删除别人的评论")
            mo.comments.remove(c)
            ok(JSONObject().put("comments", Store.commentsJson(mo)))
        }

        r.on("POST", "api/auth/admin-login") -> {
            val u = Store.users.values.firstOrNull { it.username == r.json.optString("username").trim() && it.deletedAt == null }
            val password = r.json.optString("password")
            when {
                u == null || u.role != "admin" || u.status != "active" -> fail(403, "不是管理员账号")
                password != (u.adminPassword ?: u.password) -> fail(403, "管理密码错误")
                else -> json(JSONObject().put("success", true).put("token", Store.login(u)).put("user", Store.userJson(u))
                    .put("need_set_password", u.adminPassword == null))
            }
        }
        r.on("POST", "api/auth/admin-set-password") -> {
            val u = admin(r)
            val next = r.json.optString("new_password")
            if (next.length < 6) throw Fail(400, "新密码至少 6 位")
            if (u.adminPassword != null && r.json.optString("current_password") != u.adminPassword) throw Fail(403, "当前密码错误")
            u.adminPassword = next
            ok()
        }
        r.on("GET", "api/admin/settings") -> ok(admin(r).let { Store.settings })
        r.on("POST", "api/admin/settings") -> {
            admin(r)
            for (key in listOf("private_retention_days", "normal_retention_days")) if (r.json.has(key)) Store.settings.put(key, r.json.getInt(key).coerceAtLeast(0))
            for (key in listOf("register_mode", "allowed_clients")) if (r.json.has(key)) Store.settings.put(key, r.json.getString(key))
            ok(Store.settings)
        }
        r.on("GET", "api/admin/users") -> ok(JSONArray(admin(r).let { Store.users.values.filter { it.deletedAt == null }.map { Store.userJson(it) } }))
        r.on("POST", "api/admin/users/{}/status") -> target(r) {
            it.status = r.json.optString("status", "active")
            if (it.status != "active") Hub.kick(it.id)
        }
        r.on("POST", "api/admin/users/{}/role") -> target(r) { it.role = if (r.json.optString("role") == "admin") "admin" else "user" }
        r.on("POST", "api/admin/users/{}/update") -> target(r) { u ->
            val j = r.json
            if (j.has("nickname")) u.nickname = j.getString("nickname")
            if (j.has("email")) u.email = j.getString("email")
            if (j.has("phone")) u.phone = j.getString("phone")
            if (j.has("avatar")) u.avatar = j.getString("avatar")
            if (j.has("role")) u.role = if (j.getString("role") == "admin") "admin" else "user"
            j.optString("password").takeIf { it.isNotEmpty() }?.let { u.password = it }
        }
        r.on("POST", "api/admin/users/{}/clear") -> target(r) { u ->
            Store.messages.values.removeAll { it.senderId == u.id }
            Hub.pushAll("clear_messages", JSONObject().put("scope", "user").put("user_id", u.id).put("before_id", -1).put("notice", "管理员清除了 ${u.name} 的消息"))
        }
        r.on("DELETE", "api/admin/users/{}") -> target(r) {
            it.deletedAt = now()
            Hub.kick(it.id)
        }
        r.on("GET", "api/admin/trash") -> ok(JSONArray(admin(r).let { Store.users.values.filter { it.deletedAt != null }.map { Store.userJson(it) } }))
        r.on("POST", "api/admin/trash/{}/restore") -> target(r) { it.deletedAt = null }
        r.on("DELETE", "api/admin/trash/{}/permanent") -> target(r) { purgeUser(it) }
        r.on("DELETE", "api/admin/trash") -> {
            admin(r)
            Store.users.values.filter { it.deletedAt != null }.forEach { purgeUser(it) }
            ok()
        }
        r.on("GET", "api/admin/stats") -> {
            admin(r)
            val byMonth = Store.messages.values.groupingBy { it.time.take(7) }.eachCount().toSortedMap().map { (m, c) -> JSONObject().put("month", m).put("count", c) }
            ok(JSONObject().put("users", Store.users.values.count { it.deletedAt == null }).put("online", Store.users.keys.count { Hub.online(it) })
                .put("groups", Store.groups.values.count { !it.isPrivate }).put("messages", Store.messages.size)
                .put("files", Store.files.size).put("moments", Store.moments.size).put("by_month", JSONArray(byMonth)))
        }
        r.on("POST", "api/admin/messages/clear") -> {
            admin(r)
            val month = r.json.optString("month")
            val all = r.json.optString("scope") != "month"
            val gone = Store.messages.values.filter { all || it.time.startsWith(month) }
            gone.forEach { Store.messages.remove(it.id) }
            Hub.pushAll("clear_messages", JSONObject().put("scope", if (all) "all" else "month").put("month", month)
                .put("before_id", gone.maxOfOrNull { it.id } ?: 0).put("group_id", 0).put("user_id", 0)
                .put("notice", if (all) "管理员清空了全部聊天记录" else "管理员清空了 $month 的聊天记录"))
            ok(JSONObject().put("deleted_messages", gone.size))
        }
        else -> null
    }

    private fun canSee(viewer: Int, mo: Moment) = mo.userId == viewer ||
        (mo.visibility == "public" || (mo.visibility != "private" && viewer in Store.friendsOf(mo.userId)))

    /** Newest first, ids below before_id (0 = from the newest). */
    private fun page(r: Req, uid: Int?): MockResponse {
        val before = r.qi("before_id").takeIf { it > 0 } ?: Int.MAX_VALUE
        val all = Store.moments.headMap(before).values.reversed().filter { (uid == null || it.userId == uid) && canSee(r.me.id, it) }
        val limit = r.qi("limit", 20)
        return ok(JSONArray(all.take(limit).map { Store.momentJson(r.me.id, it) }), "has_more" to (all.size > limit))
    }

    private fun moment(r: Req): Moment = Store.moments[r.arg()]?.takeIf { canSee(r.me.id, it) } ?: throw Fail(404, "动态不存在")

    private fun admin(r: Req): User = r.me.also { if (it.role != "admin") throw Fail(403, "需要管理员权限") }

    private fun target(r: Req, change: (User) -> Unit): MockResponse {
        admin(r)
        change(Store.user(r.arg()))
        return ok()
    }

    private fun purgeUser(u: User) {
        Hub.kick(u.id)
        Store.users.remove(u.id)
        Store.friends.remove(u.id)
        Store.friends.values.forEach { it.remove(u.id) }
        Store.requests.values.removeAll { it.from == u.id || it.to == u.id }
        Store.groups.values.removeAll { it.isPrivate && u.id in it.members }
        Store.groups.values.forEach { it.members.remove(u.id) }
        Store.moments.values.removeAll { it.userId == u.id }
    }
}

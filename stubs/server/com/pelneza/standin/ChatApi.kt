// Stand-in for the chat server that can't be had (written for this project, data in memory):
// accounts, friends, conversations, groups, messages and files. Paths are those of network/ChatApiClient.kt without /chat.
package com.pelneza.standin

import org.json.JSONArray
import org.json.JSONObject
import okhttp3.mockwebserver.MockResponse

object ChatApi {
    fun handle(r: Req): MockResponse? = when {
        r.on("POST", "api/auth/register") -> register(r)
        r.on("POST", "api/auth/login") -> login(r)
        r.on("GET", "api/auth/me") -> ok(Store.userJson(r.me))
        r.on("PUT", "api/user/profile") -> {
            r.me.nickname = r.json.optString("nickname").trim().ifEmpty { throw Fail(400, "昵称不能为空") }
            Hub.profileChanged(r.me, "nickname_update", JSONObject().put("nickname", r.me.nickname))
            ok(Store.userJson(r.me))
        }
        r.on("PUT", "api/user/invisible") -> {
            val online = Hub.online(r.me.id)
            r.me.invisible = r.json.optBoolean("invisible")
            if (online != Hub.online(r.me.id)) Hub.presence(r.me.id, !online)
            ok(Store.userJson(r.me))
        }
        r.on("POST", "api/avatar/upload") -> {
            val data = r.parts["avatar"] ?: throw Fail(400, "缺少头像")
            val ext = if (data.size > 3 && data[1] == 'P'.code.toByte()) "png" else "jpg"
            val path = "/avatars/${r.me.id}_${Store.nextId("avatar")}.$ext"
            Store.avatars[path] = data
            r.me.avatar = path
            Hub.profileChanged(r.me, "avatar_update", JSONObject().put("avatar", path))
            ok(null, "avatar_url" to path)
        }
        r.on("GET", "avatars/{}") -> Store.avatars["/avatars/${r.argStr()}"]?.let { bytes(it, "image/*") } ?: fail(404, "没有头像")
        r.on("POST", "api/clear/ack") -> ok()

        r.on("GET", "api/users/search") -> {
            val kw = r.q("username").trim().lowercase()
            ok(JSONArray(Store.users.values.filter {
                it.id != r.me.id && it.deletedAt == null && kw.isNotEmpty() && (it.username.lowercase().contains(kw) || it.id.toString() == kw)
            }.map { Store.friendJson(r.me.id, it) }))
        }
        r.on("GET", "api/friends") -> ok(JSONArray(Store.friendsOf(r.me.id).keys.mapNotNull { Store.users[it] }.map { Store.friendJson(r.me.id, it) }))
        r.on("GET", "api/friends/requests") -> {
            val mine = Store.requests.values.filter { if (r.q("direction") == "outgoing") it.from == r.me.id else it.to == r.me.id }
            ok(JSONArray(mine.reversed().map { Store.requestJson(r.me.id, it) }))
        }
        r.on("POST", "api/friends/requests") -> requestFriend(r)
        r.on("POST", "api/friends/requests/{}/accept") -> answerRequest(r, true)
        r.on("POST", "api/friends/requests/{}/reject") -> answerRequest(r, false)
        r.on("GET", "api/friends/{}") -> ok(Store.friendJson(r.me.id, Store.user(r.arg())))
        r.on("PUT", "api/friends/{}") -> {
            val f = Store.friendsOf(r.me.id)[r.arg()] ?: throw Fail(404, "不是好友")
            f.remark = r.json.optString("remark", f.remark)
            f.phone = r.json.optString("phone", f.phone)
            ok(Store.friendJson(r.me.id, Store.user(r.arg())))
        }
        r.on("DELETE", "api/friends/{}") -> {
            unfriend(r.me.id, r.arg())
            ok()
        }
        r.on("POST", "api/friends/{}/block") -> {
            val key = r.me.id to r.arg()
            val blocked = if (Store.blocked.remove(key)) false else Store.blocked.add(key)
            if (blocked) unfriend(r.me.id, r.arg())
            ok(JSONObject().put("blocked", blocked))
        }
        r.on("POST", "api/private/groups") -> {
            val peer = Store.user(r.json.optInt("peer_id"))
            if (peer.id == r.me.id) throw Fail(400, "不能和自己私聊")
            val g = privateGroup(r.me.id, peer.id)
            g.members.getValue(r.me.id).hidden = false   // listed for the one who opens it
            ok(JSONObject().put("group_id", g.id))
        }

        r.on("GET", "api/conversations") -> ok(JSONArray(Store.groupsOf(r.me.id)
            .filter { g -> !g.members.getValue(r.me.id).hidden }
            .map { Store.convJson(r.me.id, it) }
            .sortedWith(compareBy({ !it.getBoolean("pinned") }, { it.optJSONObject("last_msg")?.optInt("id")?.let { id -> -id } ?: 0 }))))
        r.on("GET", "api/groups") -> ok(JSONArray(Store.groupsOf(r.me.id).filter { !it.isPrivate }.map { Store.convJson(r.me.id, it) }))
        r.on("GET", "api/groups/saved-list") ->
            ok(JSONArray(Store.groupsOf(r.me.id).filter { !it.isPrivate && it.members.getValue(r.me.id).saved }.map { Store.convJson(r.me.id, it) }))
        r.on("POST", "api/groups") -> {
            val g = Group(Store.nextId("group"), r.json.optString("name").trim(), false, r.me.id)
            Store.groups[g.id] = g
            g.members[r.me.id] = Member(r.me.id, "owner")
            ids(r.json, "member_ids").filter { Store.users.containsKey(it) }.forEach { g.members.getOrPut(it) { Member(it, "member") } }
            if (g.name.isEmpty()) g.name = g.members.keys.take(3).joinToString("、") { Store.user(it).name }
            Hub.groupUpdate(g, "created", g.members.keys)
            ok(JSONObject().put("group_id", g.id))
        }
        r.on("GET", "api/groups/{}") -> {
            val g = group(r)
            ok(Store.convJson(r.me.id, g).put("announcement", g.announcement).put("invite_mode", g.inviteMode)
                .put("members", JSONArray(g.members.values.map { Store.memberJson(it) })))
        }
        r.on("GET", "api/groups/{}/settings") -> ok(settings(group(r), r.me.id))
        r.on("POST", "api/groups/{}/settings") -> {
            val g = group(r)
            val me = g.members.getValue(r.me.id)
            val j = r.json
            if (j.has("invite_mode")) {
                manager(g, r.me.id)
                g.inviteMode = j.getString("invite_mode")
            }
            if (j.has("bg_color")) me.bgColor = j.optString("bg_color").takeIf { !j.isNull("bg_color") && it.isNotEmpty() }
            if (j.has("muted")) me.muted = j.optBoolean("muted")
            if (j.has("pinned")) me.pinned = j.optBoolean("pinned")
            if (j.has("saved")) me.saved = j.optBoolean("saved")
            if (j.has("remark")) me.remark = j.optString("remark")
            if (j.has("invite_mode")) Hub.groupUpdate(g, "settings", emptyList(), JSONObject().put("invite_mode", g.inviteMode))
            ok(settings(g, r.me.id))
        }
        r.on("POST", "api/groups/{}/pin") -> mine(r) { it.pinned = r.json.optInt("pinned") != 0 }
        r.on("POST", "api/groups/{}/bg") -> mine(r) { it.bgColor = if (r.json.isNull("bg_color")) null else r.json.optString("bg_color") }
        r.on("POST", "api/groups/{}/clear-mine") -> mine(r) {
            it.clearedBefore = Store.lastMsgId()
            it.hidden = true
        }
        r.on("POST", "api/groups/{}/nickname") -> {
            val g = group(r)
            g.members.getValue(r.me.id).nickname = r.json.optString("nickname").trim()
            Hub.groupUpdate(g, "nickname", listOf(r.me.id), JSONObject().put("nickname", r.json.optString("nickname").trim()))
            ok()
        }
        r.on("POST", "api/groups/{}/join") -> {
            val g = Store.groups[r.arg()] ?: throw Fail(404, "群不存在")
            if (g.isPrivate) throw Fail(403, "不能加入私聊")
            if (r.me.id in g.members) ok(JSONObject().put("status", "joined"))
            else if (g.inviteMode == "approval") {
                g.joinRequests[r.me.id] = now()
                notifyRequests(g, listOf(r.me.id))
                ok(JSONObject().put("status", "pending"))
            } else {
                addMembers(g, listOf(r.me.id), "join")
                ok(JSONObject().put("status", "joined"))
            }
        }
        r.on("POST", "api/groups/{}/invite") -> {
            val g = group(r)
            val ids = ids(r.json, "member_ids").filter { it !in g.members && Store.users.containsKey(it) }
            if (g.inviteMode == "approval" && g.members.getValue(r.me.id).role == "member") {
                ids.forEach { g.joinRequests[it] = now() }
                notifyRequests(g, ids)
                ok(JSONObject().put("status", "pending"))
            } else {
                addMembers(g, ids, "invite")
                ok(JSONObject().put("status", "joined"))
            }
        }
        r.on("POST", "api/groups/{}/leave") -> {
            leave(group(r), r.me.id, "leave")
            ok()
        }
        r.on("POST", "api/groups/{}/kick") -> {
            val g = group(r)
            manager(g, r.me.id)
            val target = g.members[r.json.optInt("user_id")] ?: throw Fail(404, "该用户不在群内")
            if (target.role != "member" && g.members.getValue(r.me.id).role != "owner") throw Fail(403, "不能移出群主或管理员")
            leave(g, target.userId, "kick")
            Hub.push(target.userId, "system_notice", JSONObject().put("text", "你已被移出群聊「${g.name}」"))
            ok()
        }
        r.on("POST", "api/groups/{}/dismiss") -> {
            val g = group(r)
            if (g.ownerId != r.me.id) throw Fail(403, "只有群主可以解散群")
            Store.groups.remove(g.id)
            Store.messages.values.removeAll { it.groupId == g.id }
            Hub.groupUpdate(g, "dismiss", g.members.keys)
            g.members.keys.filter { it != r.me.id }.forEach { Hub.push(it, "system_notice", JSONObject().put("text", "群聊「${g.name}」已解散")) }
            ok()
        }
        r.on("POST", "api/groups/{}/transfer") -> {
            val g = group(r)
            val target = g.members[r.json.optInt("user_id")]
            if (g.ownerId != r.me.id) fail(200, "只有群主可以转让群")
            else if (target == null || target.userId == r.me.id) fail(200, "请选择其他群成员")
            else {
                g.members.getValue(r.me.id).role = "member"
                target.role = "owner"
                g.ownerId = target.userId
                Hub.groupUpdate(g, "transfer", listOf(target.userId), JSONObject().put("owner_id", g.ownerId))
                ok()
            }
        }
        r.on("POST", "api/groups/{}/set-admin") -> {
            val g = group(r)
            val target = g.members[r.json.optInt("user_id")]
            val admin = r.json.optBoolean("is_admin")
            if (g.ownerId != r.me.id) fail(200, "只有群主可以设置管理员")
            else if (target == null || target.role == "owner") fail(200, "该成员不能设置")
            else if (admin && target.role != "admin" && g.members.values.count { it.role == "admin" } >= 3) fail(200, "管理员最多 3 人")
            else {
                target.role = if (admin) "admin" else "member"
                Hub.groupUpdate(g, "admin", listOf(target.userId), JSONObject().put("is_admin", admin))
                ok()
            }
        }
        r.on("GET", "api/groups/{}/requests") -> {
            val g = group(r)
            ok(JSONArray(g.joinRequests.map { (uid, time) ->
                Store.memberJson(Member(uid, "member")).put("joined_at", time).put("online", Hub.online(uid))
            }))
        }
        r.on("POST", "api/groups/{}/requests/{}/approve") || r.on("POST", "api/groups/{}/requests/{}/reject") -> {
            val g = group(r)
            val uid = r.arg(1)
            if (g.members.getValue(r.me.id).role == "member") fail(200, "没有权限")
            else if (g.joinRequests.remove(uid) == null) fail(200, "申请不存在")
            else {
                val approve = r.path.endsWith("approve")
                if (approve) addMembers(g, listOf(uid), "join")
                Hub.push(uid, "system_notice", JSONObject().put("text", "加入群聊「${g.name}」的申请${if (approve) "已通过" else "被拒绝"}"))
                ok()
            }
        }
        r.on("POST", "api/groups/{}/rename") -> {
            val g = group(r)
            if (g.isPrivate) throw Fail(403, "私聊不能改名")
            g.name = r.json.optString("name").trim().ifEmpty { throw Fail(400, "群名不能为空") }
            Hub.groupUpdate(g, "rename", listOf(r.me.id))
            ok()
        }
        r.on("POST", "api/groups/{}/announcement") -> {
            val g = group(r)
            manager(g, r.me.id)
            g.announcement = r.json.optString("announcement")
            Hub.groupUpdate(g, "announcement", listOf(r.me.id), JSONObject().put("announcement", g.announcement))
            ok(JSONObject().put("announcement", g.announcement))
        }
        r.on("POST", "api/groups/{}/clear") -> {
            val g = group(r)
            manager(g, r.me.id)
            val last = Store.messages.values.lastOrNull { it.groupId == g.id }?.id ?: 0
            Store.messages.values.removeAll { it.groupId == g.id }
            Hub.pushGroup(g, "clear_messages", JSONObject().put("scope", "group").put("group_id", g.id).put("before_id", last)
                .put("notice", "群聊记录已被清空").put("user_id", r.me.id))
            ok()
        }
        // The server cannot read ciphertext, so the keyword matches sender names and plain contents only.
        r.on("GET", "api/groups/{}/messages/search") -> {
            val g = group(r)
            val kw = r.q("keyword")
            ok(JSONObject().put("messages", JSONArray(Store.visible(g, r.me.id)
                .filter { !it.recalled && (Store.senderName(g, it.senderId).contains(kw) || it.content.contains(kw)) }.map { Store.msgJson(it) })))
        }

        // History page: offset counts back from the newest message; each page comes oldest first.
        r.on("GET", "api/messages/unread") -> {
            val g = Store.groups[r.qi("group_id")]?.takeIf { r.me.id in it.members } ?: throw Fail(403, "你不在该群")
            ok(JSONArray(Store.visible(g, r.me.id).dropLast(r.qi("offset")).takeLast(r.qi("limit", 20)).map { Store.msgJson(it) }))
        }
        r.on("POST", "api/messages/read") -> {
            val g = Store.groups[r.qi("group_id")]?.takeIf { r.me.id in it.members } ?: throw Fail(403, "你不在该群")
            g.members.getValue(r.me.id).lastRead = Store.lastMsgId()
            ok()
        }
        // Read receipt (the client's queryReadCount): how many other members have read up to this message.
        r.on("GET", "api/messages/{}/read-count") -> {
            val m = Store.messages[r.arg()] ?: throw Fail(404, "消息不存在")
            val g = Store.groups.getValue(m.groupId)
            ok(JSONObject().put("count", g.members.values.count { it.userId != m.senderId && it.lastRead >= m.id }))
        }
        r.on("DELETE", "api/messages/{}/delete") -> {
            val m = Store.messages[r.arg()] ?: throw Fail(404, "消息不存在")
            val me = Store.groups[m.groupId]?.members?.get(r.me.id) ?: throw Fail(403, "你不在该群")
            when {
                m.senderId == r.me.id -> Hub.remove(m, "deleted")
                m.isPrivate && m.privateViewed -> Hub.remove(m, "destroyed")
                else -> me.hiddenIds.add(m.id)
            }
            ok()
        }

        r.on("POST", "api/upload-file") || r.on("POST", "api/moments/upload") -> {
            val data = r.parts["file"] ?: throw Fail(400, "缺少文件")
            val id = "f${Store.nextId("file")}${java.util.UUID.randomUUID().toString().take(8)}"
            Store.files[id] = Blob(id, r.me.id, r.field("file_type").ifEmpty { "file" }, data)
            if (r.path.contains("moments")) ok(JSONObject().put("file_id", id)) else ok(null, "file_id" to id)
        }
        r.on("GET", "api/download-file") -> {
            r.me
            bytes((Store.files[r.q("file_id")] ?: throw Fail(404, "文件不存在")).bytes, "application/octet-stream")
        }
        else -> null
    }

    private fun register(r: Req): MockResponse {
        val username = r.json.optString("username").trim()
        val password = r.json.optString("password")
        val mode = Store.settings.optString("register_mode")
        return when {
            username.isEmpty() || password.isEmpty() -> fail(200, "用户名和密码不能为空")
            Store.users.values.any { it.username.equals(username, true) } -> fail(200, "用户名已存在")
            mode == "closed" -> fail(200, "暂不开放注册")
            else -> {
                val u = Store.addUser(username, password, r.json.optString("nickname").trim().ifEmpty { username })
                if (mode == "approval") {
                    u.status = "pending"
                    fail(200, "注册成功，请等待管理员审核")
                } else {
                    json(JSONObject().put("success", true).put("token", Store.login(u)).put("user", Store.userJson(u)))
                }
            }
        }
    }

    private fun login(r: Req): MockResponse {
        val account = r.json.optString("account").trim()
        val u = Store.users.values.firstOrNull {
            it.deletedAt == null && (it.username.equals(account, true) || (it.phone.isNotEmpty() && it.phone == account) || (it.email.isNotEmpty() && it.email == account))
        }
        val client = r.json.optString("client_type")
        return when {
            u == null || u.password != r.json.optString("password") -> fail(200, "账号或密码错误")
            u.status == "pending" -> fail(200, "账号正在等待管理员审核")
            u.status != "active" -> fail(200, "账号已被禁用")
            client.isNotEmpty() && client !in Store.settings.optString("allowed_clients").split(",") -> fail(200, "该客户端暂不允许登录")
            else -> json(JSONObject().put("success", true).put("token", Store.login(u)).put("user", Store.userJson(u)))
        }
    }

    private fun requestFriend(r: Req): MockResponse {
        val target = Store.users.values.firstOrNull { it.username == r.json.optString("username").trim() && it.deletedAt == null }
            ?: throw Fail(404, "用户不存在")
        if (target.id == r.me.id) throw Fail(400, "不能添加自己")
        if (target.id in Store.friendsOf(r.me.id)) throw Fail(400, "已经是好友")
        if ((target.id to r.me.id) in Store.blocked) throw Fail(403, "对方拒绝添加")
        val req = Store.requests.values.firstOrNull { it.from == r.me.id && it.to == target.id && it.status == "pending" }
            ?: FriendReq(Store.nextId("request"), r.me.id, target.id, "").also { Store.requests[it.id] = it }
        req.message = r.json.optString("message")
        req.time = now()
        Hub.push(target.id, "friend_request", Store.requestJson(target.id, req))
        return ok(JSONObject().put("request_id", req.id))
    }

    private fun answerRequest(r: Req, accept: Boolean): MockResponse {
        val req = Store.requests[r.arg()]?.takeIf { it.to == r.me.id } ?: throw Fail(404, "申请不存在")
        if (req.status != "pending") throw Fail(400, "申请已处理")
        req.status = if (accept) "approved" else "rejected"
        if (accept) {
            Store.friendsOf(req.from)[req.to] = Friendship()
            Store.friendsOf(req.to)[req.from] = Friendship()
            val g = privateGroup(req.from, req.to)
            listOf(req.from, req.to).forEach { Hub.push(it, "friend_approved", JSONObject().put("request_id", req.id).put("group_id", g.id)) }
        }
        return ok()
    }

    private fun unfriend(a: Int, b: Int) {
        Store.friendsOf(a).remove(b)
        Store.friendsOf(b).remove(a)
        Store.privateGroup(a, b)?.members?.get(a)?.hidden = true
    }

    private fun privateGroup(a: Int, b: Int): Group = Store.privateGroup(a, b) ?: Group(Store.nextId("group"), "", true, a).also {
        Store.groups[it.id] = it
        it.members[a] = Member(a, "member").apply { hidden = true }   // unlisted until opened or a message
        it.members[b] = Member(b, "member").apply { hidden = true }
    }

    private fun ids(j: JSONObject, key: String): List<Int> = j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()

    private fun group(r: Req): Group {
        val g = Store.groups[r.arg()] ?: throw Fail(404, "群不存在")
        if (r.me.id !in g.members) throw Fail(403, "你不在该群")
        return g
    }

    private fun manager(g: Group, uid: Int) {
        if (g.members[uid]?.role.let { it != "owner" && it != "admin" }) throw Fail(403, "没有权限")
    }

    private fun mine(r: Req, change: (Member) -> Unit): MockResponse {
        change(group(r).members.getValue(r.me.id))
        return ok()
    }

    private fun settings(g: Group, uid: Int): JSONObject {
        val me = g.members.getValue(uid)
        return JSONObject()
            .put("group", JSONObject().put("id", g.id).put("name", g.name).put("announcement", g.announcement).put("owner_id", g.ownerId)
                .put("member_count", g.members.size).put("bg_color", me.bgColor ?: JSONObject.NULL).put("invite_mode", g.inviteMode)
                .put("is_private", g.isPrivate))
            .put("me", JSONObject().put("is_owner", g.ownerId == uid).put("role", me.role).put("nickname", me.nickname)
                .put("remark", me.remark).put("saved", me.saved).put("muted", me.muted).put("pinned", me.pinned))
    }

    private fun addMembers(g: Group, ids: List<Int>, action: String) {
        val added = ids.filter { it !in g.members }
        added.forEach {
            g.joinRequests.remove(it)
            // New members see the history from their joining on.
            g.members[it] = Member(it, "member").apply { clearedBefore = Store.lastMsgId() }
        }
        if (added.isNotEmpty()) Hub.groupUpdate(g, action, added)
    }

    private fun notifyRequests(g: Group, ids: List<Int>) =
        g.members.values.filter { it.role != "member" }.forEach {
            Hub.push(it.userId, "group_update", JSONObject().put("group_id", g.id).put("action", "join_request").put("user_ids", JSONArray(ids)).put("name", g.name))
        }

    private fun leave(g: Group, uid: Int, action: String) {
        if (g.isPrivate) throw Fail(403, "私聊不能退出")
        Hub.groupUpdate(g, action, listOf(uid))
        g.members.remove(uid)
        if (g.members.isEmpty()) {
            Store.groups.remove(g.id)
        } else if (g.ownerId == uid) {
            val next = g.members.values.firstOrNull { it.role == "admin" } ?: g.members.values.first()
            next.role = "owner"
            g.ownerId = next.userId
            Hub.groupUpdate(g, "transfer", listOf(next.userId), JSONObject().put("owner_id", g.ownerId))
        }
    }
}

// Stand-in for the chat server that can't be had (written for this project, data in memory): the WebSocket hub.
// Pushes are {"type":..., "data":{...}}; call signalling frames are relayed whole with from_user_id/from_name/from_avatar added.
// group_update actions chosen here: created, invite, join, join_request, leave, kick, dismiss, rename, transfer, admin,
// announcement, nickname, settings (the kicked member is in user_ids of "kick").
package com.pelneza.standin

import java.util.Timer
import kotlin.concurrent.timerTask
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Hub {
    private val sockets = HashMap<Int, MutableList<WebSocket>>()
    private val calls = HashMap<Int, Int>()

    fun upgrade(token: String?): MockResponse {
        val uid = synchronized(Store) { Store.tokens[token]?.takeIf { Store.users[it]?.status == "active" } }
            ?: return fail(401, "未登录或登录已过期")
        return MockResponse().withWebSocketUpgrade(Conn(uid))
    }

    fun startTicker() {
        Timer("stand-in-ticker", true).schedule(timerTask {
            synchronized(Store) {
                sockets.keys.toList().forEach { sendRaw(it, JSONObject().put("type", "ping")) }
                purgeExpired()
            }
        }, 30_000, 30_000)
    }

    fun online(uid: Int) = !sockets[uid].isNullOrEmpty() && Store.users[uid]?.invisible == false

    fun sendRaw(uid: Int, o: JSONObject) {
        val text = o.toString()
        sockets[uid]?.forEach { it.send(text) }
    }

    fun push(uid: Int, type: String, data: JSONObject = JSONObject()) = sendRaw(uid, JSONObject().put("type", type).put("data", data))

    fun pushGroup(g: Group, type: String, data: JSONObject) = g.members.keys.forEach { push(it, type, data) }

    fun pushAll(type: String, data: JSONObject) = sockets.keys.toList().forEach { push(it, type, data) }

    fun groupUpdate(g: Group, action: String, userIds: Collection<Int>, extra: JSONObject = JSONObject(), also: Collection<Int> = emptyList()) {
        val d = extra.put("group_id", g.id).put("action", action).put("user_ids", JSONArray(userIds)).put("name", g.name)
        (g.members.keys + also).toSet().forEach { push(it, "group_update", d) }
    }

    /** Friends and everyone sharing a group with [uid]. */
    fun contacts(uid: Int): Set<Int> =
        (Store.friendsOf(uid).keys + Store.groupsOf(uid).flatMap { it.members.keys }).toSet() - uid

    fun presence(uid: Int, online: Boolean) =
        contacts(uid).forEach { push(it, "presence", JSONObject().put("user_id", uid).put("online", online)) }

    fun profileChanged(u: User, type: String, data: JSONObject) = (contacts(u.id) + u.id).forEach { push(it, type, data.put("user_id", u.id)) }

    /** Drops a user's sockets (account disabled or deleted). */
    fun kick(uid: Int) {
        sockets.remove(uid)?.forEach { it.close(1000, "账号不可用") }
        Store.tokens.values.removeAll { it == uid }
    }

    /** Stores a message and pushes it to every member, the sender included. */
    fun post(g: Group, sender: Int, type: String, content: String, fileId: String?, duration: Int, isPrivate: Boolean): Msg {
        val m = Msg(Store.nextId("msg"), g.id, type, content, sender, fileId, duration, isPrivate)
        Store.messages[m.id] = m
        g.members.values.forEach { it.hidden = false }
        g.members[sender]?.lastRead = m.id
        pushGroup(g, "message", Store.msgJson(m))
        return m
    }

    /** Removes a message for everyone. */
    fun remove(m: Msg, type: String) {
        Store.messages.remove(m.id)
        Store.groups[m.groupId]?.let { pushGroup(it, type, JSONObject().put("message_id", m.id).put("group_id", m.groupId)) }
    }

    private fun purgeExpired() {
        val now = System.currentTimeMillis()
        Store.messages.values.filter {
            val days = Store.settings.optInt(if (it.isPrivate) "private_retention_days" else "normal_retention_days")
            days > 0 && now - it.createdMs > days * 86_400_000L
        }.forEach { remove(it, "destroyed") }
    }

    private fun opened(uid: Int, ws: WebSocket) {
        val list = sockets.getOrPut(uid) { ArrayList() }
        list.add(ws)
        ws.send(JSONObject().put("type", "connected").put("data", JSONObject().put("user_id", uid)).toString())
        if (list.size == 1 && online(uid)) presence(uid, true)
    }

    private fun closed(uid: Int, ws: WebSocket) {
        val list = sockets[uid] ?: return
        if (!list.remove(ws) || list.isNotEmpty()) return
        sockets.remove(uid)
        calls.remove(uid)?.let { peer ->
            calls.remove(peer)
            sendRaw(peer, JSONObject().put("type", "call_end").put("from_user_id", uid).put("reason", "offline"))
        }
        GroupCalls.leaveAll(uid)
        if (Store.users[uid]?.invisible == false) presence(uid, false)
    }

    private fun frame(uid: Int, ws: WebSocket, o: JSONObject) {
        val type = o.optString("type")
        val me = Store.user(uid)
        when {
            type == "send" -> {
                val gid = o.optInt("group_id")
                if (gid == 0) throw Fail(400, "缺少群ID")
                val g = Store.groups[gid]?.takeIf { uid in it.members } ?: throw Fail(403, "你不在该群")
                post(g, uid, o.optString("msg_type", "text"), o.optString("content"), o.optString("file_id").ifEmpty { null },
                    o.optInt("duration"), o.optBoolean("is_private"))
            }
            type == "recall" -> {
                val m = Store.messages[o.optInt("message_id")] ?: return
                val g = Store.groups[m.groupId] ?: return
                if (m.senderId != uid && g.members[uid]?.role.let { it != "owner" && it != "admin" }) throw Fail(403, "只能撤回自己的消息")
                m.recalled = true
                m.content = ""
                m.fileId = null
                pushGroup(g, "recalled", JSONObject().put("message_id", m.id).put("group_id", g.id))
            }
            type == "delete" -> {
                // The HTTP delete already did the work; this only covers a message still present and the sender's own.
                val m = Store.messages[o.optInt("message_id")]
                if (m != null && m.senderId == uid) remove(m, "deleted")
            }
            type == "private_viewed" -> {
                val m = Store.messages[o.optInt("message_id")] ?: return
                val g = Store.groups[m.groupId]?.takeIf { uid in it.members && m.senderId != uid } ?: return
                m.privateViewed = true
                pushGroup(g, "private_viewed", JSONObject().put("message_id", m.id).put("group_id", g.id).put("user_id", uid))
            }
            type == "typing" -> {
                val g = Store.groups[o.optInt("group_id")]?.takeIf { uid in it.members } ?: return
                val d = JSONObject().put("group_id", g.id).put("user_id", uid).put("nickname", Store.senderName(g, uid))
                g.members.keys.filter { it != uid }.forEach { push(it, "typing", d) }
            }
            type == "nickname" -> {
                me.nickname = o.optString("nickname").trim().ifEmpty { return }
                profileChanged(me, "nickname_update", JSONObject().put("nickname", me.nickname))
            }
            type.startsWith("group_call_") -> GroupCalls.frame(uid, o)
            type.startsWith("call_") -> relayCall(uid, ws, o)
        }
    }

    private fun relayCall(uid: Int, ws: WebSocket, o: JSONObject) {
        val type = o.getString("type")
        val to = o.optInt("to_user_id")
        if (type == "call_invite") {
            val busy = when {
                calls[to].let { it != null && it != uid } -> "busy_private"
                GroupCalls.inCall(to) -> "busy_group"
                sockets[to].isNullOrEmpty() -> "offline"
                else -> null
            }
            if (busy != null) {
                ws.send(JSONObject().put("type", "call_reject").put("from_user_id", to).put("reason", busy).toString())
                return
            }
            calls[uid] = to
            calls[to] = uid
        }
        if (type == "call_reject" || type == "call_cancel" || type == "call_end") {
            calls.remove(uid)
            calls.remove(to)
            if (!o.has("reason")) mapOf("call_reject" to "reject", "call_cancel" to "cancel")[type]?.let { o.put("reason", it) }
        }
        val me = Store.user(uid)
        sendRaw(to, o.put("from_user_id", uid).put("from_name", me.name).put("from_avatar", me.avatar))
        val elsewhere = mapOf("call_accept" to "answered_by_other", "call_reject" to "rejected_by_other")[type] ?: return
        val end = JSONObject().put("type", "call_end").put("from_user_id", to).put("reason", elsewhere).toString()
        sockets[uid]?.filter { it !== ws }?.forEach { it.send(end) }
    }

    private class Conn(private val uid: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(Store) { opened(uid, webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(Store) {
                try {
                    frame(uid, webSocket, JSONObject(text))
                } catch (f: Fail) {
                    webSocket.send(JSONObject().put("type", "error").put("data", JSONObject().put("message", f.message)).toString())
                } catch (_: JSONException) {
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(Store) { closed(uid, webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(Store) { closed(uid, webSocket) }
        }
    }
}

// Stand-in for the chat server that can't be had (written for this project, data in memory): group call sessions.
// Events go at the root of the frame, as call/GroupCallManager.kt reads them. The card pushes chosen here:
// group_call_card_update {session_id, group_id, call_type, active_uids} and group_call_card_end {session_id, group_id}.
package com.pelneza.standin

import org.json.JSONArray
import org.json.JSONObject

class CallSession(val id: String, val group: Group, var ownerId: Int, val mode: String, val callType: String) {
    val members = LinkedHashMap<Int, String>()   // user id -> active / invited
    val muted = LinkedHashSet<Int>()
    val busy = LinkedHashSet<Int>()
    fun active() = members.filterValues { it == "active" }.keys
}

object GroupCalls {
    private val sessions = LinkedHashMap<String, CallSession>()

    fun inCall(uid: Int) = sessions.values.any { it.members[uid] == "active" }

    fun leaveAll(uid: Int) = sessions.values.filter { uid in it.members }.forEach { leave(it, uid) }

    fun frame(uid: Int, o: JSONObject) {
        val type = o.getString("type")
        if (type == "group_call_invite") return start(uid, o)
        val s = sessions[o.optString("session_id")] ?: throw Fail(404, "群语音通话已结束")
        when (type) {
            "group_call_invite_members" -> invite(s, ids(o))
            "group_call_join", "group_call_accept" -> join(s, uid)
            "group_call_reject" -> {
                s.busy.add(uid)
                leave(s, uid)
            }
            "group_call_leave" -> leave(s, uid)
            "group_call_end" -> if (uid == s.ownerId) end(s, "ended_by_user", uid) else leave(s, uid)
            "group_call_mute", "group_call_unmute" -> {
                if (uid != s.ownerId) throw Fail(403, "群语音：只有发起人可以禁言")
                val to = o.optInt("to_uid")
                if (type == "group_call_mute") s.muted.add(to) else s.muted.remove(to)
                toSession(s, base(s, type).put("to_uid", to))
            }
            else -> Store.user(uid).let { Hub.sendRaw(o.optInt("to_uid"), o.put("from_user_id", uid).put("from_name", it.name)) }
        }
    }

    private fun ids(o: JSONObject): List<Int> = o.optJSONArray("target_uids")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()

    private fun start(uid: Int, o: JSONObject) {
        val g = Store.groups[o.optInt("group_id")]?.takeIf { uid in it.members } ?: throw Fail(403, "群语音：你不在该群")
        if (sessions.values.any { it.group === g }) throw Fail(409, "群语音：该群已有通话进行中")
        if (inCall(uid)) throw Fail(409, "群语音：你正在通话中")
        val s = CallSession("gc${Store.nextId("call")}", g, uid, o.optString("mode", "free"), o.optString("call_type", "audio"))
        sessions[s.id] = s
        s.members[uid] = "active"
        val u = Store.user(uid)
        Hub.post(g, uid, "group_call_card", JSONObject().put("session_id", s.id).put("call_type", s.callType).put("mode", s.mode)
            .put("owner_id", uid).put("owner_name", u.name).toString(), null, 0, false)
        invite(s, if (s.mode == "invite") ids(o) else g.members.keys.toList())
    }

    /** Rings the new targets: group_call_active goes to the whole group, target_uids names who is invited now. */
    private fun invite(s: CallSession, targets: List<Int>) {
        val fresh = targets.filter { it in s.group.members && it !in s.members }
        fresh.forEach { if (inCall(it)) s.busy.add(it) else s.members[it] = "invited" }
        val active = base(s, "group_call_active").put("mode", s.mode).put("group_name", s.group.name).put("owner_id", s.ownerId)
            .put("target_uids", JSONArray(fresh.filter { s.members[it] == "invited" })).put("busy_uids", JSONArray(s.busy))
            .put("members", members(s))
        s.group.members.keys.forEach { Hub.sendRaw(it, active) }
        cardUpdate(s)
    }

    private fun join(s: CallSession, uid: Int) {
        if (uid !in s.group.members) throw Fail(403, "群语音：你不在该群")
        if (s.members[uid] != "active") {
            if (s.active().size >= if (s.callType == "video") 4 else 8) throw Fail(409, "群语音人数已满")
            s.members[uid] = "active"
            s.busy.remove(uid)
        }
        memberUpdate(s, uid)
    }

    private fun leave(s: CallSession, uid: Int) {
        val wasOwner = uid == s.ownerId
        s.members.remove(uid)
        s.muted.remove(uid)
        val active = s.active()
        if (active.isEmpty() || (active.size == 1 && s.members.size == 1)) {
            return end(s, if (wasOwner) "owner_disconnected" else "only_one_left", uid)
        }
        if (wasOwner) {
            s.ownerId = active.first()
            toSession(s, base(s, "group_call_owner_change").put("new_owner_id", s.ownerId))
        }
        memberUpdate(s, 0, uid)
    }

    private fun end(s: CallSession, reason: String, uid: Int) {
        sessions.remove(s.id)
        toSession(s, base(s, "group_call_end").put("reason", reason).put("ended_uid", uid), uid)
        val card = JSONObject().put("type", "group_call_card_end").put("session_id", s.id).put("group_id", s.group.id)
        s.group.members.keys.forEach { Hub.sendRaw(it, card) }
    }

    private fun memberUpdate(s: CallSession, joined: Int, left: Int = 0) {
        toSession(s, base(s, "group_call_member_update").put("joined_uid", joined).put("members", members(s)), left)
        cardUpdate(s)
    }

    private fun cardUpdate(s: CallSession) {
        val card = base(s, "group_call_card_update").put("active_uids", JSONArray(s.active()))
        s.group.members.keys.forEach { Hub.sendRaw(it, card) }
    }

    private fun base(s: CallSession, type: String) = JSONObject().put("type", type).put("session_id", s.id)
        .put("group_id", s.group.id).put("call_type", s.callType).put("muted_uids", JSONArray(s.muted))

    private fun members(s: CallSession) = JSONArray(s.members.map { (id, status) ->
        JSONObject().put("user_id", id).put("name", Store.senderName(s.group, id)).put("status", status).put("avatar", Store.users[id]?.avatar ?: "")
    })

    private fun toSession(s: CallSession, o: JSONObject, extra: Int = 0) = (s.members.keys + extra).filter { it != 0 }.toSet().forEach { Hub.sendRaw(it, o) }
}

// Stand-in for the chat server that can't be had (written for this project): the in-memory data and its JSON shapes.
package com.pelneza.standin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

class Fail(val code: Int, message: String) : Exception(message)

class User(val id: Int, val username: String, var password: String, var nickname: String) {
    var avatar = ""
    var role = "user"
    var status = "active"          // active / pending / disabled
    var email = ""
    var phone = ""
    var invisible = false
    val createdAt = now()
    var deletedAt: String? = null
    var adminPassword: String? = null
    val name get() = nickname.ifBlank { username }
}

class Friendship(val time: String = now()) {
    var remark = ""
    var phone = ""
}

class FriendReq(val id: Int, val from: Int, val to: Int, var message: String) {
    var status = "pending"
    var time = now()
}

class Member(val userId: Int, var role: String) {
    val joinedAt = now()
    var nickname = ""
    var remark = ""
    var muted = false
    var pinned = false
    var saved = false
    var bgColor: String? = null
    var lastRead = 0
    var clearedBefore = 0           // messages up to this id are not shown to this member
    var hidden = false              // conversation removed from the list until a new message or its opening
    val hiddenIds = HashSet<Int>()  // messages of others this member deleted
}

class Group(val id: Int, var name: String, val isPrivate: Boolean, var ownerId: Int) {
    val members = LinkedHashMap<Int, Member>()
    var announcement = ""
    var inviteMode = "all"          // all / approval
    val joinRequests = LinkedHashMap<Int, String>()
}

class Msg(
    val id: Int, val groupId: Int, val type: String, var content: String, val senderId: Int,
    var fileId: String?, val duration: Int, val isPrivate: Boolean,
) {
    val time = now()
    val createdMs = System.currentTimeMillis()
    var recalled = false
    var privateViewed = false
}

class Blob(val id: String, val owner: Int, val type: String, val bytes: ByteArray)

class Moment(val id: Int, val userId: Int, val content: String, val images: JSONArray, val location: String, val visibility: String) {
    val time = now()
    val likes = LinkedHashSet<Int>()
    val comments = ArrayList<Comment>()
}

class Comment(val id: Int, val userId: Int, val replyTo: Comment?, val content: String) {
    val time = now()
}

/** All server state; every access holds the lock of this object. */
object Store {
    val users = LinkedHashMap<Int, User>()
    val tokens = HashMap<String, Int>()
    val friends = HashMap<Int, LinkedHashMap<Int, Friendship>>()
    val blocked = HashSet<Pair<Int, Int>>()
    val requests = LinkedHashMap<Int, FriendReq>()
    val groups = LinkedHashMap<Int, Group>()
    val messages = TreeMap<Int, Msg>()
    val files = HashMap<String, Blob>()
    val avatars = HashMap<String, ByteArray>()
    val moments = TreeMap<Int, Moment>()
    val settings = JSONObject()
        .put("private_retention_days", 0).put("normal_retention_days", 0)
        .put("register_mode", "open").put("allowed_clients", "pelneza,web,lottery")
    private val counters = HashMap<String, Int>()

    fun nextId(kind: String): Int = counters.merge(kind, 1, Int::plus)!!

    init {
        // The one account that exists from the start: the site administrator (admin / admin123).
        addUser("admin", "admin123", "管理员").role = "admin"
    }

    fun addUser(username: String, password: String, nickname: String): User =
        User(nextId("user"), username, password, nickname).also { users[it.id] = it }

    fun login(u: User): String =
        java.util.UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }

    fun lastMsgId(): Int = messages.lastEntry()?.key ?: 0

    fun user(id: Int): User = users[id] ?: throw Fail(404, "用户不存在")

    fun friendsOf(uid: Int): LinkedHashMap<Int, Friendship> = friends.getOrPut(uid) { LinkedHashMap() }

    fun groupsOf(uid: Int): List<Group> = groups.values.filter { uid in it.members }

    fun privateGroup(a: Int, b: Int): Group? =
        groups.values.firstOrNull { it.isPrivate && it.members.keys == setOf(a, b) }

    fun visible(g: Group, uid: Int): List<Msg> {
        val m = g.members[uid] ?: return emptyList()
        return messages.tailMap(m.clearedBefore, false).values.filter { it.groupId == g.id && it.id !in m.hiddenIds }
    }

    fun unread(g: Group, uid: Int): Int {
        val last = g.members[uid]?.lastRead ?: 0
        return visible(g, uid).count { it.id > last && it.senderId != uid && !it.recalled && it.type != "call_record" }
    }

    fun senderName(g: Group?, uid: Int): String =
        g?.members?.get(uid)?.nickname?.takeIf { it.isNotBlank() } ?: users[uid]?.name ?: ""

    // ── JSON shapes, keys as the app's model parsers read them ──

    fun userJson(u: User): JSONObject = JSONObject()
        .put("id", u.id).put("username", u.username).put("nickname", u.nickname).put("avatar", u.avatar)
        .put("role", u.role).put("status", u.status).put("email", u.email).put("phone", u.phone)
        .put("invisible", u.invisible).put("created_at", u.createdAt).put("deleted_at", u.deletedAt ?: JSONObject.NULL)

    fun friendJson(viewer: Int, u: User): JSONObject {
        val f = friendsOf(viewer)[u.id]
        return JSONObject().put("id", u.id).put("username", u.username).put("nickname", u.nickname)
            .put("name", f?.remark?.takeIf { it.isNotBlank() } ?: u.name).put("avatar", u.avatar)
            .put("remark", f?.remark ?: "").put("phone", f?.phone ?: "").put("time", f?.time ?: JSONObject.NULL)
            .put("online", Hub.online(u.id)).put("is_friend", f != null).put("blocked", (viewer to u.id) in blocked)
    }

    fun requestJson(viewer: Int, r: FriendReq): JSONObject {
        val other = user(if (r.from == viewer) r.to else r.from)
        return JSONObject().put("id", r.id).put("from_user_id", r.from).put("to_user_id", r.to)
            .put("username", other.username).put("nickname", other.name).put("avatar", other.avatar)
            .put("message", r.message).put("status", r.status).put("time", r.time)
    }

    fun memberJson(m: Member): JSONObject {
        val u = user(m.userId)
        return JSONObject().put("id", u.id).put("user_id", u.id).put("username", u.username).put("nickname", u.name)
            .put("display_nickname", m.nickname).put("avatar", u.avatar).put("role", m.role)
            .put("muted", m.muted).put("online", Hub.online(u.id)).put("joined_at", m.joinedAt)
    }

    fun msgJson(m: Msg): JSONObject = JSONObject()
        .put("id", m.id).put("group_id", m.groupId).put("type", m.type).put("msg_type", m.type)
        .put("content", m.content).put("sender_id", m.senderId).put("sender_name", senderName(groups[m.groupId], m.senderId))
        .put("sender_avatar", users[m.senderId]?.avatar ?: "").put("file_id", m.fileId ?: JSONObject.NULL)
        .put("duration", m.duration).put("time", m.time).put("recalled", m.recalled)
        .put("is_private", m.isPrivate).put("private_viewed", m.privateViewed)

    /** A conversation (and, for /api/groups, a group) as [viewer] sees it. */
    fun convJson(viewer: Int, g: Group): JSONObject {
        val me = g.members.getValue(viewer)
        val peer = if (g.isPrivate) g.members.keys.firstOrNull { it != viewer }?.let { users[it] } else null
        val last = visible(g, viewer).lastOrNull()
        val others = g.members.keys.sortedBy { if (it == viewer) 1 else 0 }
        return JSONObject().put("id", g.id)
            .put("name", if (peer != null) friendJson(viewer, peer).getString("name") else g.name)
            .put("is_private", g.isPrivate).put("peer_user_id", peer?.id ?: 0).put("owner_id", g.ownerId)
            .put("member_count", g.members.size).put("unread", unread(g, viewer))
            .put("pinned", me.pinned).put("muted", me.muted).put("saved", me.saved).put("bg_color", me.bgColor ?: JSONObject.NULL)
            .put("avatar", peer?.avatar ?: "")
            .put("members", JSONArray(others.map { JSONObject().put("user_id", it).put("name", senderName(g, it)) }))
            .put("last_msg", last?.let { msgJson(it) } ?: JSONObject.NULL).put("last_time", last?.time ?: me.joinedAt)
    }

    private fun nameOf(uid: Int) = users[uid]?.name ?: ""

    fun momentJson(viewer: Int, mo: Moment): JSONObject = JSONObject()
        .put("id", mo.id).put("user_id", mo.userId).put("name", nameOf(mo.userId)).put("avatar", users[mo.userId]?.avatar ?: "")
        .put("content", mo.content).put("images", mo.images).put("location", mo.location).put("visibility", mo.visibility)
        .put("time", mo.time).put("liked", viewer in mo.likes).put("is_mine", viewer == mo.userId)
        .put("likes", likesJson(mo)).put("comments", commentsJson(mo))

    fun likesJson(mo: Moment) = JSONArray(mo.likes.map { JSONObject().put("user_id", it).put("name", nameOf(it)) })

    fun commentsJson(mo: Moment) = JSONArray(mo.comments.map {
        JSONObject().put("id", it.id).put("user_id", it.userId).put("name", nameOf(it.userId))
            .put("reply_to_id", it.replyTo?.id ?: 0).put("reply_to_name", it.replyTo?.let { r -> nameOf(r.userId) } ?: "")
            .put("content", it.content).put("time", it.time)
    })
}

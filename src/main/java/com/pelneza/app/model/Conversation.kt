/*
 * Builds a conversation list entry from server JSON, including its member list and a peer id that
 * falls back to the first member.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 会话列表的一项；id 即群 id，私聊时 name 为对方名字。 */
data class Conversation(
    val id: Int,
    val name: String,
    val isPrivate: Boolean = false,
    val peerUserId: Int = 0,
    val memberCount: Int = 0,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val avatar: String? = null,
    val members: List<ConversationMember> = emptyList(),
    val lastMsg: ChatMessagePreview? = null,
    val lastTime: String = "",
    val bgColor: String? = null,
) {
    companion object {
        fun fromJson(j: JSONObject): Conversation {
            val arr = j.optJSONArray("members")
            // A null members array gives an empty range, so arr!! runs only when arr exists;
            // entries that are not objects are dropped by mapNotNull.
            val members = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                arr!!.optJSONObject(i)?.let { ConversationMember(it.optInt("user_id"), it.str("name") ?: "") }
            }
            // peerUserId prefers peer_user_id, then members[0].userId, then 0. With no
            // peer_user_id and members [{user_id: 7}] it becomes 7; with neither it is 0.
            return Conversation(
                id = j.optInt("id"),
                name = j.str("name") ?: "",
                isPrivate = j.optBoolean("is_private", false),
                peerUserId = j.optInt("peer_user_id", members.firstOrNull()?.userId ?: 0),
                memberCount = j.optInt("member_count"),
                unread = j.optInt("unread"),
                pinned = j.optBoolean("pinned", false),
                muted = j.optBoolean("muted", false),
                avatar = j.str("avatar"),
                members = members,
                lastMsg = j.optJSONObject("last_msg")?.let(ChatMessagePreview::fromJson),
                lastTime = j.str("last_time") ?: "",
                bgColor = j.str("bg_color"),
            )
        }
    }
}

/** 会话里的成员（私聊时 members[0] 是对方）。 */
data class ConversationMember(val userId: Int, val name: String = "")

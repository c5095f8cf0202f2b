/*
 * Maps one member JSON object to ChatMember, with absent ints as 0, absent flags as false and an
 * absent role as "member".
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 群成员；role 为 owner / admin / member。 */
data class ChatMember(
    val id: Int,
    val username: String = "",
    val nickname: String = "",
    val avatar: String? = null,
    val role: String = "member",
    val muted: Boolean = false,
    val online: Boolean = false,
    val joinedAt: String? = null,
) {
    /**
     * str treats an empty or "null" display_nickname as missing, so the plain nickname fills in,
     * but a whitespace-only group nickname still wins.
     */
    companion object {
        /** 群昵称 display_nickname 非空时优先于昵称。 */
        fun fromJson(j: JSONObject): ChatMember = ChatMember(
            id = j.optInt("id"),
            username = j.str("username") ?: "",
            nickname = j.str("display_nickname") ?: j.str("nickname") ?: "",
            avatar = j.str("avatar"),
            role = j.str("role") ?: "member",
            muted = j.optBoolean("muted", false),
            online = j.optBoolean("online", false),
            joinedAt = j.str("joined_at"),
        )
    }
}

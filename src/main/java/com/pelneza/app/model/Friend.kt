/*
 * A friend or search hit built from server JSON. displayName picks the first non-blank of remark,
 * nickname, name and username, so remark "  ", nickname "" and name "A" show "A".
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 好友（也用于用户搜索结果）。 */
data class Friend(
    val id: Int,
    val username: String = "",
    val nickname: String = "",
    val name: String = "",
    val signature: String = "",
    val avatar: String? = null,
    val remark: String? = null,
    val phone: String? = null,
    /** 成为好友的时间。 */
    val time: String? = null,
    val online: Boolean = false,
) {
    /** 备注 → 昵称 → 用户名。 */
    val displayName: String
        get() = remark?.takeIf { it.isNotBlank() } ?: nickname.ifBlank { name.ifBlank { username } }

    companion object {
        /**
         * Absent text fields become "" for the display parts and null for the optional ones, which
         * is the shape the displayName fallback expects.
         */
        fun fromJson(j: JSONObject): Friend = Friend(
            id = j.optInt("id"),
            username = j.str("username") ?: "",
            nickname = j.str("nickname") ?: "",
            name = j.str("name") ?: "",
            signature = j.str("signature") ?: "",
            avatar = j.str("avatar"),
            remark = j.str("remark"),
            phone = j.str("phone"),
            time = j.str("time"),
            online = j.optBoolean("online", false),
        )
    }
}

/*
 * Holds one comment or reply on a moment, built by fromJson from a backend JSON object.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 朋友圈评论/回复。 */
data class MomentComment(
    val id: Int,
    val userId: Int,
    val name: String,
    /** 0=直接评论；非 0=回复 replyToName。 */
    val replyToId: Int = 0,
    val replyToName: String = "",
    val content: String = "",
    val time: String = "",
) {
    companion object {
        /**
         * Absent keys yield 0 or an empty string, so an object without reply_to_id parses as a
         * direct comment with replyToId 0.
         */
        fun fromJson(j: JSONObject): MomentComment = MomentComment(
            id = j.optInt("id"),
            userId = j.optInt("user_id"),
            name = j.optString("name"),
            replyToId = j.optInt("reply_to_id"),
            replyToName = j.optString("reply_to_name"),
            content = j.optString("content"),
            time = j.optString("time"),
        )
    }
}

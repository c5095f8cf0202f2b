/*
 * Data classes for a group the user is in and a preview of its latest message, each built from
 * server JSON by its companion fromJson. ChatGroup.fromJson passes a nested last_msg object to
 * ChatMessagePreview.fromJson, so lastMsg stays null when that key is absent or not an object.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 我所在的群（私聊也是一个 isPrivate 的群）。 */
data class ChatGroup(
    val id: Int,
    val name: String,
    val isPrivate: Boolean = false,
    val memberCount: Int = 0,
    val unread: Int = 0,
    val lastMsg: ChatMessagePreview? = null,
) {
    companion object {
        fun fromJson(j: JSONObject): ChatGroup = ChatGroup(
            id = j.optInt("id"),
            name = j.str("name") ?: "",
            isPrivate = j.optBoolean("is_private", false),
            memberCount = j.optInt("member_count"),
            unread = j.optInt("unread"),
            lastMsg = j.optJSONObject("last_msg")?.let(ChatMessagePreview::fromJson),
        )
    }
}

/** 最后一条消息的摘要；content 为密文。 */
data class ChatMessagePreview(
    val senderName: String = "",
    val type: String = "text",
    val content: String = "",
    val recalled: Boolean = false,
    val isPrivate: Boolean = false,
) {
    companion object {
        /**
         * Text fields go through str, so a missing, empty or "null" type still yields "text", and
         * missing flags read as false.
         */
        fun fromJson(j: JSONObject): ChatMessagePreview = ChatMessagePreview(
            senderName = j.str("sender_name") ?: "",
            type = j.str("type") ?: "text",
            content = j.str("content") ?: "",
            recalled = j.optBoolean("recalled", false),
            isPrivate = j.optBoolean("is_private", false),
        )
    }
}

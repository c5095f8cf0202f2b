/*
 * Parses a server message into ChatMessage and defines str, the string reader every model parser
 * here uses; str returns null for a missing key, JSON null, an empty string or the literal "null".
 * The caller supplies the current user's id, so ownership is fixed at parse time.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 一条聊天消息；content 为密文（见 ChatCrypto），isMine 按 senderId 与当前用户比较得出。 */
data class ChatMessage(
    val id: Int,
    val groupId: Int = 0,
    /** text / image / voice / video / file / location / call_record / group_call_card / game_invite */
    val type: String = "text",
    val content: String = "",
    val senderId: Int = 0,
    val senderName: String = "",
    val fileId: String? = null,
    /** 语音/视频时长（秒）。 */
    val duration: Int = 0,
    val time: String = "",
    val recalled: Boolean = false,
    /** 阅后即焚。 */
    val isPrivate: Boolean = false,
    val privateViewed: Boolean = false,
    val isMine: Boolean = false,
) {
    companion object {
        /** 解析服务器消息 JSON；字符串 "null" 视为缺失。 */
        fun fromJson(j: JSONObject, myId: Int): ChatMessage {
            // Read once because it feeds both senderId and isMine; optInt gives 0 when sender_id
            // is missing.
            val senderId = j.optInt("sender_id")
            // The myId > 0 test keeps an unknown user (id 0) from owning messages that lack
            // sender_id: myId 0 and no sender_id both give 0, yet isMine stays false. The type
            // falls back to msg_type, then "text".
            return ChatMessage(
                id = j.optInt("id"),
                groupId = j.optInt("group_id"),
                type = j.str("type") ?: j.str("msg_type") ?: "text",
                content = j.str("content") ?: "",
                senderId = senderId,
                senderName = j.str("sender_name") ?: "",
                fileId = j.str("file_id"),
                duration = j.optInt("duration"),
                time = j.str("time") ?: "",
                recalled = j.optBoolean("recalled", false),
                isPrivate = j.optBoolean("is_private", false),
                privateViewed = j.optBoolean("private_viewed", false),
                isMine = myId > 0 && senderId == myId,
            )
        }
    }
}

/** 非空且不是 "null" 的字符串字段，否则 null。 */
internal fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() && it != "null" }

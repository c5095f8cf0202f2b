/*
 * Two suspend wrappers over ChatApiClient that read the token from AuthManager and turn any
 * exception into a neutral result.
 */
package com.pelneza.app.network

import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.theme.AuthManager

/** 聊天室用到的几个便捷接口，使用当前登录的 chatToken；失败时返回默认值。 */
object ChatApi {
    data class PrivateSettings(val muted: Boolean, val pinned: Boolean)

    /** 私聊的免打扰 / 置顶（群设置接口 data.me）。 */
    suspend fun getPrivateSettings(groupId: Int): PrivateSettings = try {
        val token = AuthManager.chatToken ?: ""
        val me = ChatApiClient.getGroupSettings(token, groupId).optJSONObject("data")?.optJSONObject("me")
        /**
         * Comparing with true makes a missing data or me object read as false.
         */
        PrivateSettings(me?.optBoolean("muted") == true, me?.optBoolean("pinned") == true)
    } catch (_: Exception) {
        PrivateSettings(muted = false, pinned = false)
    }

    /** 在群内按关键字搜索消息（data.messages）。 */
    suspend fun searchMessages(groupId: Int, query: String): List<ChatMessage> = try {
        val token = AuthManager.chatToken ?: ""
        val list = ChatApiClient.searchGroupMessages(token, groupId, query).optJSONObject("data")?.optJSONArray("messages")
        (0 until (list?.length() ?: 0)).map { ChatMessage.fromJson(list!!.getJSONObject(it), AuthManager.chatUserId) }
    } catch (_: Exception) {
        emptyList()
    }
}

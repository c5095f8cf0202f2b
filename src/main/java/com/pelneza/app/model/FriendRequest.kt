/*
 * Maps one friend request JSON object to FriendRequest.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 好友申请；status 为 pending / approved / rejected。 */
data class FriendRequest(
    val id: Int,
    val fromUserId: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String? = null,
    val message: String? = null,
    val status: String = "pending",
    val time: String = "",
) {
    companion object {
        /**
         * A missing or empty status reads as "pending" and a missing from_user_id as 0; message
         * and avatar stay null when absent.
         */
        fun fromJson(j: JSONObject): FriendRequest = FriendRequest(
            id = j.optInt("id"),
            fromUserId = j.optInt("from_user_id"),
            username = j.str("username") ?: "",
            nickname = j.str("nickname") ?: "",
            avatar = j.str("avatar"),
            message = j.str("message"),
            status = j.str("status") ?: "pending",
            time = j.str("time") ?: "",
        )
    }
}

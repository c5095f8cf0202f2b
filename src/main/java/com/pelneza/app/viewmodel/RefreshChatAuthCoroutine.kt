/*
 * Logs in again with the account and password stored in AuthManager. On success, it stores the
 * returned token as both the main token and the chat token. It returns false without sending a
 * request when either credential is missing, and also on a non-success response, a blank token or
 * any exception.
 */
package com.pelneza.app.viewmodel

import android.util.Log
import com.pelneza.app.network.ApiClient
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import org.json.JSONObject

/**
 * 登录续签：使用保存的账号密码重新登录，更新 token。
 *
 * 返回 true 表示续签成功，false 表示续签失败。
 */
suspend fun refreshChatAuthCoroutine(): Boolean {
    val account = AuthManager.savedAccount
    val pwd = AuthManager.savedPassword
    if (account.isNullOrBlank() || pwd.isNullOrBlank()) return false
    return try {
        val body = JSONObject().apply {
            put("account", account)
            put("password", pwd)
            put("client_type", "lottery")
        }
        val resp = ChatApiClient.postPublic("/api/auth/login", body)
        if (resp.optBoolean("success")) {
            val newToken = resp.optString("token")
            if (newToken.isNotBlank()) {
                val u = resp.optJSONObject("user")
                AuthManager.token = newToken
                AuthManager.chatToken = newToken
                // A missing user object or id gives 0, which leaves the existing chatUserId
                // unchanged.
                val uid = u?.optInt("id", 0) ?: 0
                if (uid > 0) AuthManager.chatUserId = uid
                val nickname = u?.optString("nickname", "")
                // The literal string "null", which optString can return for a JSON null, is
                // ignored so it cannot overwrite the stored nickname.
                if (!nickname.isNullOrBlank() && nickname != "null" && nickname != "NULL") {
                    AuthManager.nickname = nickname
                }
                val avatar = u?.optString("avatar", "")
                if (!avatar.isNullOrBlank() && avatar != "null") {
                    AuthManager.avatar = avatar
                }
                ApiClient.resetTokenExpiredFlag()
                Log.i("ChatVm", "refreshChatAuth: token 已续期")
                return true
            }
        }
        false
    } catch (e: Exception) {
        Log.w("ChatVm", "refreshChatAuth failed: ${e.message}")
        false
    }
}

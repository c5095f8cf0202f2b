/*
 * Sends a login or a registration request, chosen by isLoginMode, and turns the reply into shared
 * session state. It raises isLoading and builds a JSON body from the form states. It posts the
 * body through ChatApiClient and, on success, fills AuthManager's identity fields. It then keeps
 * or erases saved credentials according to saveCredentials and calls onLoginSuccess. Server
 * failures go into errorMsg, and any thrown exception becomes a network error message.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import org.json.JSONObject

/**
 * 提交登录：账号密码登录；注册模式下先校验两次密码一致再提交。
 * 成功则写入 AuthManager、更新保存的凭证并调用 onLoginSuccess。
 */
internal suspend fun submitLogin(
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    isLoginMode: MutableState<Boolean>,
    account: MutableState<String>,
    password: MutableState<String>,
    saveCredentials: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    password2: MutableState<String>,
    username: MutableState<String>,
    nickname: MutableState<String>
) {
    isLoading.value = true
    try {
        if (isLoginMode.value) {
            val loginData = JSONObject().apply {
                put("account", account.value.trim())
                put("password", password.value)
                put("client_type", "pelneza")
            }
            val resp = ChatApiClient.postPublic("/api/auth/login", loginData)
            if (resp.optBoolean("success")) {
                // getString and getJSONObject throw when a key is missing, and the catch below
                // turns that into a network error message.
                val token = resp.getString("token")
                val userObj = resp.getJSONObject("user")
                AuthManager.token = token
                AuthManager.userId = userObj.getInt("id")
                AuthManager.username = userObj.getString("username")
                // The nickname falls back to the username when the reply has no nickname key.
                AuthManager.nickname = userObj.optString("nickname", userObj.getString("username"))
                AuthManager.userRole = userObj.optString("role", "user")
                // The chat session reuses the same token, and chatUserId is reset to 0.
                AuthManager.chatToken = token
                AuthManager.chatUserId = 0
                val avatar = userObj.optString("avatar")
                // An empty value and the literal text null both become a null avatar.
                AuthManager.avatar = if (avatar.isNotEmpty() && avatar != "null") avatar else null

                // Saved credentials follow the checkbox: when checked, the trimmed account and the
                // raw password are kept; when unchecked, both are erased.
                if (saveCredentials.value) {
                    AuthManager.savedAccount = account.value.trim()
                    AuthManager.savedPassword = password.value
                    AuthManager.saveCredentials = true
                } else {
                    AuthManager.savedAccount = null
                    AuthManager.savedPassword = null
                    AuthManager.saveCredentials = false
                }

                // This is called while isLoading is still true, and isLoading is lowered only
                // after it returns.
                onLoginSuccess()
            } else {
                // Messages are tried in order: detail, then error, then the default. For example,
                // {"success":false,"error":"locked"} shows locked.
                errorMsg.value = resp.optString("detail", "").ifEmpty { resp.optString("error", "登录失败") }
            }
        } else {
            if (password.value != password2.value) {
                errorMsg.value = "两次输入的密码不一致"
                // This return skips the final reset, so isLoading has to be lowered here.
                isLoading.value = false
                return
            }
            val regData = JSONObject().apply {
                put("username", username.value.trim())
                put("password", password.value)
                if (nickname.value.isNotBlank()) put("nickname", nickname.value.trim())
            }
            val resp = ChatApiClient.postPublic("/api/auth/register", regData)
            if (resp.optBoolean("success")) {
                val token = resp.getString("token")
                val userObj = resp.getJSONObject("user")
                AuthManager.token = token
                AuthManager.userId = userObj.getInt("id")
                AuthManager.username = userObj.getString("username")
                AuthManager.nickname = userObj.optString("nickname", userObj.getString("username"))
                AuthManager.userRole = userObj.optString("role", "user")
                AuthManager.chatToken = token
                AuthManager.chatUserId = 0
                val avatar = userObj.optString("avatar")
                AuthManager.avatar = if (avatar.isNotEmpty() && avatar != "null") avatar else null

                if (saveCredentials.value) {
                    // In register mode the saved account is the trimmed username, not the account
                    // field.
                    AuthManager.savedAccount = username.value.trim()
                    AuthManager.savedPassword = password.value
                    AuthManager.saveCredentials = true
                } else {
                    AuthManager.savedAccount = null
                    AuthManager.savedPassword = null
                    AuthManager.saveCredentials = false
                }

                onLoginSuccess()
            } else {
                // Here only detail is read, and the default message is used when it is absent.
                errorMsg.value = resp.optString("detail", "注册失败")
            }
        }
    } catch (e: Exception) {
        errorMsg.value = "网络错误: ${e.message}"
    }
    isLoading.value = false
}

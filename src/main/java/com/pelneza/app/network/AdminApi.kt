/*
 * Wraps the admin backend endpoints as suspend calls on ChatApiClient and passes back whatever the
 * client returns. Admin login goes through postPublic without a token, and every other call sends
 * the caller's token. Each settings change posts to the same settings endpoint with only the keys
 * being changed. User, trash and restore calls put the user id into the path. Removing users and
 * emptying the trash use delete.
 */
package com.pelneza.app.network

import org.json.JSONObject

/**
 * 管理后台 API 封装。所有方法都返回原始 [JSONObject]，由调用方按字段解析。
 */
object AdminApi {

    // ── 登录 / 改密（走 /auth/）──
    suspend fun adminLogin(username: String, password: String) =
        ChatApiClient.postPublic("/api/auth/admin-login",
            JSONObject().apply { put("username", username); put("password", password) })

    suspend fun setAdminPassword(token: String, newPassword: String, currentPassword: String = "") =
        ChatApiClient.post("/api/auth/admin-set-password", token,
            JSONObject().apply {
                put("new_password", newPassword)
                // The current password is sent only when non-empty, so the default value omits the
                // field entirely.
                if (currentPassword.isNotEmpty()) put("current_password", currentPassword)
            })

    // ── 站点设置 ──
    suspend fun getSettings(token: String) = ChatApiClient.get("/api/admin/settings", token)
    /**
     * Both retention values go in one request, while the other settings posts each send a single
     * key.
     */
    suspend fun saveRetention(token: String, privateDays: Int, normalDays: Int) =
        ChatApiClient.post("/api/admin/settings", token,
            JSONObject().apply { put("private_retention_days", privateDays); put("normal_retention_days", normalDays) })
    suspend fun setRegisterMode(token: String, mode: String) =
        ChatApiClient.post("/api/admin/settings", token, JSONObject().apply { put("register_mode", mode) })
    suspend fun setAllowedClients(token: String, csv: String) =
        ChatApiClient.post("/api/admin/settings", token, JSONObject().apply { put("allowed_clients", csv) })

    // ── 用户管理 ──
    suspend fun listUsers(token: String) = ChatApiClient.get("/api/admin/users", token)
    suspend fun setUserStatus(token: String, uid: Int, status: String) =
        ChatApiClient.post("/api/admin/users/$uid/status", token,
            JSONObject().apply { put("status", status) })
    suspend fun setUserRole(token: String, uid: Int, role: String) =
        ChatApiClient.post("/api/admin/users/$uid/role", token,
            JSONObject().apply { put("role", role) })
    /** 按 body 中的字段更新用户。 */
    suspend fun updateUser(token: String, uid: Int, body: JSONObject) =
        ChatApiClient.post("/api/admin/users/$uid/update", token, body)
    /**
     * Posts an empty JSON body, since the user id in the path is the only input.
     */
    suspend fun clearUserMessages(token: String, uid: Int) =
        ChatApiClient.post("/api/admin/users/$uid/clear", token, JSONObject())
    /**
     * Deletes a live user. permanentDeleteUser below targets users already in the trash.
     */
    suspend fun deleteUser(token: String, uid: Int) = ChatApiClient.delete("/api/admin/users/$uid", token)

    // ── 回收站 ──
    suspend fun listTrash(token: String) = ChatApiClient.get("/api/admin/trash", token)
    suspend fun restoreUser(token: String, uid: Int) =
        ChatApiClient.post("/api/admin/trash/$uid/restore", token, JSONObject())
    suspend fun permanentDeleteUser(token: String, uid: Int) =
        ChatApiClient.delete("/api/admin/trash/$uid/permanent", token)
    suspend fun clearTrash(token: String) = ChatApiClient.delete("/api/admin/trash", token)

    // ── 统计 / 数据清除 ──
    suspend fun stats(token: String) = ChatApiClient.get("/api/admin/stats", token)
    /**
     * Month is added only when it is not null or blank; otherwise the request carries only scope.
     */
    suspend fun clearMessages(token: String, scope: String, month: String?) =
        ChatApiClient.post("/api/admin/messages/clear", token,
            JSONObject().apply { put("scope", scope); if (!month.isNullOrBlank()) put("month", month) })
}

/*
 * Keeps the login session, saved credentials and a few per-user settings in one private
 * SharedPreferences file. Every property reads or writes its key directly on each access, with no
 * in-memory copy. Until init runs, prefs is null, so reads return null, 0 or false and writes are
 * dropped without error. logout removes the session keys and keeps the saved account and password
 * only when saveCredentials is true.
 */
package com.pelneza.app.ui.theme

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录会话与本地设置，存于 SharedPreferences（应用私有）。
 * 退出登录清除会话；勾选“记住密码”时保留账号密码。
 */
object AuthManager {
    private const val PREFS = "auth_prefs"
    /**
     * Null until init. Calling init again replaces this with the same file, taken through the
     * application context.
     */
    private var prefs: SharedPreferences? = null

    /** 可重复调用；使用 applicationContext。 */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun str(key: String): String? = prefs?.getString(key, null)
    /**
     * A null value removes the key, so the getter returns null again instead of a stored empty
     * string. apply writes in the background.
     */
    private fun putStr(key: String, v: String?) { prefs?.edit()?.apply { if (v == null) remove(key) else putString(key, v) }?.apply() }
    /**
     * A missing key reads as the given default, which is 0 unless another value is passed.
     */
    private fun int(key: String, def: Int = 0): Int = prefs?.getInt(key, def) ?: def
    private fun putInt(key: String, v: Int) { prefs?.edit()?.putInt(key, v)?.apply() }
    private fun bool(key: String): Boolean = prefs?.getBoolean(key, false) ?: false
    private fun putBool(key: String, v: Boolean) { prefs?.edit()?.putBoolean(key, v)?.apply() }

    var token: String?
        get() = str("token")
        set(v) = putStr("token", v)
    var chatToken: String?
        get() = str("chat_token")
        set(v) = putStr("chat_token", v)
    /** 聊天服务器上的用户 id；登录时置 0，连接时由 /api/auth/me 写入。 */
    var chatUserId: Int
        get() = int("chat_user_id")
        set(v) = putInt("chat_user_id", v)
    var userId: Int
        get() = int("user_id")
        set(v) = putInt("user_id", v)
    var username: String?
        get() = str("username")
        set(v) = putStr("username", v)
    var nickname: String?
        get() = str("nickname")
        set(v) = putStr("nickname", v)
    var userRole: String?
        get() = str("user_role")
        set(v) = putStr("user_role", v)
    /** 服务器路径，如 /avatars/1.jpg。 */
    var avatar: String?
        get() = str("avatar")
        set(v) = putStr("avatar", v)

    /**
     * These keys are not in logout's removal list. The account and password are removed only when
     * saveCredentials is false, and save_credentials itself is never removed.
     */
    var savedAccount: String?
        get() = str("saved_account")
        set(v) = putStr("saved_account", v)
    var savedPassword: String?
        get() = str("saved_password")
        set(v) = putStr("saved_password", v)
    var saveCredentials: Boolean
        get() = bool("save_credentials")
        set(v) = putBool("save_credentials", v)

    /**
     * Along with private_retention_seconds and the join_start keys, this setting is not cleared by
     * logout, so it carries over to the next login.
     */
    var hideServiceNotification: Boolean
        get() = bool("hide_service_notification")
        set(v) = putBool("hide_service_notification", v)
    var invisible: Boolean
        get() = bool("invisible")
        set(v) = putBool("invisible", v)
    /** 私密消息保留秒数，0 = 不自动删除。 */
    var privateRetentionSeconds: Int
        get() = int("private_retention_seconds")
        set(v) = putInt("private_retention_seconds", v)
    var lastSeenMomentId: Int
        get() = int("last_seen_moment_id")
        set(v) = putInt("last_seen_moment_id", v)

    /** 加入群的时间（毫秒），早于它的历史消息不显示；0 = 无记录。 */
    fun setJoinStart(groupId: Int, ms: Long) { prefs?.edit()?.putLong("join_start_$groupId", ms)?.apply() }
    /**
     * Returns 0 when nothing was stored for the group, and also before init.
     */
    fun getJoinStart(groupId: Int): Long = prefs?.getLong("join_start_$groupId", 0L) ?: 0L

    /** 聊天 HTTP 基址，与 ChatApiClient 一致，用于拼接媒体地址。 */
    val chatBaseUrl: String
        get() = "https://chat-server.example:8443/chat"

    /**
     * Either token counts, but blank strings do not. For example, a chatToken of spaces with token
     * null reads as logged out.
     */
    fun isLoggedIn(): Boolean = !chatToken.isNullOrBlank() || !token.isNullOrBlank()

    fun logout() {
        // The edit below never removes save_credentials. This value only decides whether
        // saved_account and saved_password survive.
        val keep = saveCredentials
        prefs?.edit()?.apply {
            listOf("token", "chat_token", "chat_user_id", "user_id", "username", "nickname", "user_role",
                "avatar", "invisible", "last_seen_moment_id").forEach { remove(it) }
            if (!keep) { remove("saved_account"); remove("saved_password") }
        }?.apply()
    }
}

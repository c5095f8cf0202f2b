/*
 * One process-wide flag, @Volatile so every thread sees the latest write.
 */
package com.pelneza.app.network

/** 登录态过期标记：收到 401 时置位（避免并发重复续签），续签成功后清除。 */
object ApiClient {
    @Volatile var tokenExpired: Boolean = false

    fun resetTokenExpiredFlag() {
        tokenExpired = false
    }
}

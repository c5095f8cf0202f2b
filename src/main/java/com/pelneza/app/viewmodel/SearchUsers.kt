/*
 * Searches users by keyword and hands the callback an empty list when the request fails.
 */
package com.pelneza.app.viewmodel

import com.pelneza.app.model.Friend
import com.pelneza.app.network.ChatApiClient

/** 搜索用户，失败时回调空列表 */
suspend fun searchUsers(t: String, keyword: String, onResult: (List<Friend>) -> Unit) {
    try { onResult(ChatApiClient.searchUsers(t, keyword)) } catch (_: Exception) { onResult(emptyList()) }
}

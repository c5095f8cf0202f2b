package com.pelneza.app.viewmodel

import com.pelneza.app.network.ChatApiClient

/**
 * 拒绝对方发给我的好友申请，成功后刷新好友列表。
 * Params:
 *   t ChatToken。
 *   reqId 对方发来的申请 id。
 *   onDone 操作完成（成功/失败无差别）的回调。
 */
suspend fun ChatViewModel.rejectRequestCoroutine(t: String, reqId: Int, onDone: () -> Unit) {
    try {
        ChatApiClient.rejectFriendRequest(t, reqId)
    } catch (_: Exception) { onDone(); return }
    // A failed refresh is ignored because the rejection already went through.
    try { refreshFriends() } catch (_: Exception) {}
    onDone()
}

/*
 * Grants or revokes a member's group admin role through the chat API and reports the outcome in a
 * short toast. Only when the server reports success are the group's members reloaded. A refusal
 * shows the server's detail text, and a thrown exception shows its message.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast

import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.viewmodel.ChatViewModel

suspend fun setGroupAdminAndReport(groupId: Int, targetUserId: Int, isAdmin: Boolean, viewModel: ChatViewModel) {
    try {
        val token = AuthManager.chatToken ?: ""
        val json = ChatApiClient.setGroupAdmin(token, groupId, targetUserId, isAdmin)
        if (json.optBoolean("success")) {
            Toast.makeText(viewModel.context, if (isAdmin) "已设为管理员" else "已撤销管理员", Toast.LENGTH_SHORT).show()
            viewModel.loadMembers(groupId)
        } else {
            // Uses a generic failure text when the response has no detail field.
            Toast.makeText(viewModel.context, json.optString("detail", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(viewModel.context, "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

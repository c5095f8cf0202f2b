/*
 * Sends the edited user fields to AdminApi.updateUser in a coroutine and reports success or the
 * error text through onSaved, guarded by the busy flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.network.AdminApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class UserEditSaveClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: String,
    private val user: AdminUser,
    private val onSaved: (String) -> Unit,
    private val nickname: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val avatar: MutableState<String>,
    private val role: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Ignores clicks while a save is in flight, so only one request runs at a time.
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val body = JSONObject().apply {
                    put("nickname", nickname.value.trim())
                    put("email", email.value.trim())
                    put("phone", phone.value.trim())
                    put("avatar", avatar.value.trim())
                    put("role", role.value)
                    // A blank password leaves the current one unchanged
                    if (password.value.isNotBlank()) put("password", password.value)
                }
                // Any exception here skips the success message and goes to the catch branch.
                AdminApi.updateUser(token, user.id, body)
                onSaved("✅ 已保存")
            } catch (e: Exception) {
                // Falls back to a fixed failure message when the exception carries none.
                onSaved(e.message ?: "保存失败")
            } finally {
                // Cleared on success and failure alike so the button accepts clicks again.
                busy.value = false
            }
        }
    }
}

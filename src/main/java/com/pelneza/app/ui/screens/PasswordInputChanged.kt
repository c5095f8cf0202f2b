/*
 * Does the same as a password change: the new text replaces password and errorMsg is cleared on
 * every call.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 密码输入框变更回调。 */
internal class PasswordInputChanged(
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        errorMsg.value = ""
    }
}

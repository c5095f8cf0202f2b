/*
 * Stores each edit of the confirmation field in password2 and clears errorMsg; in register mode
 * submitLogin compares password2 with password.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 确认密码变更：更新 password2 并清空错误。 */
internal class ConfirmPasswordChanged(
    private val password2: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password2.value = it
        errorMsg.value = ""
    }
}

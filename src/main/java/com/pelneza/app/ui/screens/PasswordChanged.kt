/*
 * Writes each password edit into password and resets errorMsg to empty, so a previous failure
 * message goes away.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 密码变更：更新 password 并清空错误。 */
internal class PasswordChanged(
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        errorMsg.value = ""
    }
}

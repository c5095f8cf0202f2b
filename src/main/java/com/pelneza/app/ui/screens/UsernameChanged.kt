/*
 * Updates username with each edit and clears errorMsg; submitLogin sends the trimmed username when
 * registering.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 用户名变更：更新 username 并清空错误。 */
internal class UsernameChanged(
    private val username: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        username.value = it
        errorMsg.value = ""
    }
}

/*
 * Keeps nickname in step with its field and clears errorMsg; submitLogin sends the nickname only
 * when it is not blank.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 昵称变更：更新 nickname 并清空错误。 */
internal class NicknameChanged(
    private val nickname: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nickname.value = it
        errorMsg.value = ""
    }
}

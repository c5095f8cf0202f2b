/*
 * Switches between login and registration modes; clearing password2 keeps a confirmation typed
 * earlier from carrying into the next registration attempt.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 切换登录/注册模式；切换后清除错误信息与确认密码。 */
internal class ToggleModeClick(
    private val isLoginMode: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val password2: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        isLoginMode.value = !isLoginMode.value
        errorMsg.value = ""
        password2.value = ""
    }
}

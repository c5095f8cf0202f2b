/*
 * Acts as the login or register button's click handler. It ignores clicks while isLoading is true,
 * clears any earlier error, then launches submitLogin in the given coroutine scope. It passes on
 * all of the form's shared state objects, and it only reads isLoading and resets errorMsg itself.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a plain click callback is
 * expected.
 */
internal class LoginButtonClick(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val onLoginSuccess: () -> Unit,
    private val isLoginMode: MutableState<Boolean>,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
    private val saveCredentials: MutableState<Boolean>,
    private val password2: MutableState<String>,
    private val username: MutableState<String>,
    private val nickname: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A click while isLoading is true does nothing, so repeated taps cannot launch a second
        // submitLogin.
        if (isLoading.value) return
        // Cleared before launching, so an old message is gone as soon as a new attempt starts.
        errorMsg.value = ""
        scope.launch {
            // Arguments follow submitLogin's parameter order, not the constructor's, so keep them
            // matched by position when either signature changes.
            submitLogin(
                onLoginSuccess,
                isLoading,
                isLoginMode,
                account,
                password,
                saveCredentials,
                errorMsg,
                password2,
                username,
                nickname
            )
        }
    }
}

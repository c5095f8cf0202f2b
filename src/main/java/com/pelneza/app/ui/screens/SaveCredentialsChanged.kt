/*
 * Mirrors the checkbox into saveCredentials, which submitLogin reads after success to keep or
 * erase stored credentials.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 保存凭证勾选变更 */
internal class SaveCredentialsChanged(private val saveCredentials: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        saveCredentials.value = checked
    }
}

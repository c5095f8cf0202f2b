/*
 * Copies each edit of the account field into account and clears errorMsg, so an old failure
 * message disappears as soon as the user types.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 账号变更：更新 account 并清空错误。 */
internal class AccountChanged(
    private val account: MutableState<String>,
    private val errorMsg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        account.value = it
        errorMsg.value = ""
    }
}

/*
 * Current-password text handler: stores the typed value and clears any shown error, so an earlier
 * validation message disappears as the user edits.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** onValueChange(当前密码)：捕获 curPw + pwErr。 */
internal class CurPwChangeAction(
    private val curPw: MutableState<String>,
    private val pwErr: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        curPw.value = it
        // Any keystroke clears the error, including one that keeps the input invalid.
        pwErr.value = null
    }
}

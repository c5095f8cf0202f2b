/*
 * First new-password text handler: stores the typed value and clears any shown error, so an
 * earlier validation message disappears while typing.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** onValueChange(新密码 1)：捕获 npw1 + pwErr。 */
internal class NewPw1ChangeAction(
    private val npw1: MutableState<String>,
    private val pwErr: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        npw1.value = it
        pwErr.value = null
    }
}

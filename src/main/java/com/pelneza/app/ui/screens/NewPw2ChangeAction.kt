/*
 * Second new-password text handler: stores the confirmation value and clears the error, so a
 * mismatch message goes away once editing resumes.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** onValueChange(新密码 2)：捕获 npw2 + pwErr。 */
internal class NewPw2ChangeAction(
    private val npw2: MutableState<String>,
    private val pwErr: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        npw2.value = it
        pwErr.value = null
    }
}

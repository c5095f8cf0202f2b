/*
 * Opens the password dialog from a blank state: all three fields and the error are reset before
 * the visibility flag is set, so earlier input is never shown.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

//打开改密弹框，先清空各输入与错误提示。
internal class ResetPasswordFormAction(
    private val curPw: MutableState<String>,
    private val npw1: MutableState<String>,
    private val npw2: MutableState<String>,
    private val pwErr: MutableState<String?>,
    private val showPwDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        curPw.value = ""
        npw1.value = ""
        npw2.value = ""
        pwErr.value = null
        // Set last, after the fields are already cleared.
        showPwDialog.value = true
    }
}

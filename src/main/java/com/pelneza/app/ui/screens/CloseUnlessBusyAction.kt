/*
 * Dialog dismiss handler as a function object: while the password request is busy, close requests
 * are ignored and the dialog stays open.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 弹框关闭请求：忙时不关；否则关弹框。 */
internal class CloseUnlessBusyAction(
    private val pwBusy: MutableState<Boolean>,
    private val showPwDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!pwBusy.value) showPwDialog.value = false
    }
}

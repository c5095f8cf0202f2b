/*
 * Confirm-button handler that validates the new password locally, then launches
 * submitPasswordChange on the given scope. The busy flag it sets is the one CloseUnlessBusyAction
 * checks and submitPasswordChange clears.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "确认修改" onClick：先前端校验(长度 ≥6 / 两次一致)，通过则置 busy 并在 scope 里调改密接口。
 */
internal class SubmitPasswordAction(
    private val npw1: MutableState<String>,
    private val pwErr: MutableState<String?>,
    private val npw2: MutableState<String>,
    private val onToast: (String) -> Unit,
    private val token: String,
    private val curPw: MutableState<String>,
    private val showPwDialog: MutableState<Boolean>,
    private val pwBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        when {
            // Checks run in order, so a 3-character entry reports the length error even when both
            // entries differ; the current password is not validated here.
            npw1.value.length < 6 -> { pwErr.value = "新密码至少 6 位"; return }
            npw1.value != npw2.value -> { pwErr.value = "两次输入不一致"; return }
        }
        pwBusy.value = true; pwErr.value = null
        // Busy is set before launching, so close requests are ignored while the request runs.
        scope.launch { submitPasswordChange(token, onToast, npw1, curPw, showPwDialog, pwErr, pwBusy) }
    }
}

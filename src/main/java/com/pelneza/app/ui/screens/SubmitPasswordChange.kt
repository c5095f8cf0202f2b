/*
 * Suspending worker that sends the new and current passwords to AdminApi and reports the outcome
 * through the shared dialog states.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.network.AdminApi

/** 后台：调 AdminApi.setAdminPassword；成功 toast 并关弹框，失败显示错误，最后解除 busy。 */
internal suspend fun submitPasswordChange(
    token: String,
    onToast: (String) -> Unit,
    npw1: MutableState<String>,
    curPw: MutableState<String>,
    showPwDialog: MutableState<Boolean>,
    pwErr: MutableState<String?>,
    pwBusy: MutableState<Boolean>,
) {
    try {
        AdminApi.setAdminPassword(token, npw1.value, curPw.value)
        onToast("✅ 管理密码已更新")
        // The dialog closes only on success; on failure it stays open and shows the message.
        showPwDialog.value = false
    } catch (e: Exception) {
        pwErr.value = e.message ?: "修改失败"
    } finally {
        // The finally block clears busy on both paths, letting the dialog close again.
        pwBusy.value = false
    }
}

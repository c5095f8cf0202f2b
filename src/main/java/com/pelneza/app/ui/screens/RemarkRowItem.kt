/*
 * Shows the user's remark from the shared group settings, with a placeholder when the settings, or
 * the remark itself, are null or blank.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 备注 - 显示当前备注值，点击打开 RemarkDialog
 */
internal class RemarkRowItem(
    private val mySettings: MutableState<MyGroupSettings?>,
    private val showRemarkDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val remarkText = mySettings.value?.remark?.ifBlank { "未设置" } ?: "未设置"
        // remember keeps one click lambda instance across recompositions.
        SettingsRow("备注", remarkText, true, remember { { showRemarkDialog.value = true } })
    }
}

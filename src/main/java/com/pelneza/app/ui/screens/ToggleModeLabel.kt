/*
 * Shows the mode-switch caption as 14sp text in goldColor and picks the prompt from isLoginMode.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 切换模式按钮标签：根据是否登录模式显示「没有账号？去注册」或「已有账号？去登录」。 */
internal class ToggleModeLabel(
    private val goldColor: Color,
    private val isLoginMode: MutableState<Boolean>
) {
    /**
     * Reading isLoginMode.value during composition makes the label recompose when ToggleModeClick
     * flips the mode; scope is the caller's RowScope.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (isLoginMode.value) "没有账号？去注册" else "已有账号？去登录",
            color = goldColor,
            fontSize = 14.sp
        )
    }
}

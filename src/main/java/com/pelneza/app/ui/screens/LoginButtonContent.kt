/*
 * Renders the inside of the login button. While isLoading is true it shows a small white spinner;
 * otherwise it shows a bold white label chosen by isLoginMode. Both values are MutableState read
 * during composition, so changing either one redraws this content.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginButtonContent(
    private val isLoading: MutableState<Boolean>,
    private val isLoginMode: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // Login mode shows "log in"; otherwise the label reads "register and log in".
            Text(
                text = if (isLoginMode.value) "登录" else "注册并登录",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/*
 * Picks the update button's text from the update state and draws it in bold white.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UpdateButtonLabel(
    downloading: MutableState<Boolean>,
    downloadProgress: MutableState<Int>,
    checkingUpdate: MutableState<Boolean>
) {
    Text(
        when {
            downloading.value -> "下载中 ${downloadProgress.value}%"
            checkingUpdate.value -> "检查中..."
            else -> "检查更新"
        },
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

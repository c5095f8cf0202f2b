/*
 * Composable text label for the fill/fit toggle. It reads fillScreen inside invoke, so it
 * recomposes whenever that flag changes.
 */
package com.pelneza.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 填充/适应按钮文本标签
internal class FillScreenLabel(
    private val fillScreen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The label names the mode a tap switches to, not the mode currently active.
        Text(
            text = if (fillScreen.value) "适应" else "满屏",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 12.sp
        )
    }
}

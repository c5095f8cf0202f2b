/*
 * Two label variants for a confirm button. The class changes its text on busy and its colour on
 * danger, while the RowScope extension always shows the fixed label in a colour the caller gives.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelneza.app.ui.theme.wxGreen

class ConfirmButtonLabel(
                private val busy: Boolean,
                private val danger: Boolean
            ) {
                /**
                 * The button content's RowScope is passed in as the parameter. It is not used.
                 */
                @Composable
                operator fun invoke(rowScope: RowScope) {
                    Text(
                        if (busy) "处理中…" else "确定",
                        color = if (danger) Color(0xFFE0574F) else wxGreen,
                    )
                }
            }

@Composable
internal fun RowScope.ConfirmButtonLabel(goldColor: Color) {
    Text(text = "确定", color = goldColor)
}

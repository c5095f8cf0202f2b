package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Label for the confirm action. It shows "处理中…" while busy, and it is red when danger is set,
 * otherwise green.
 */
class ConfirmButtonLabel(
                private val busy: Boolean,
                private val danger: Boolean
            ) {
                /**
                 * The receiver of the RowScope extension type arrives here as the first parameter.
                 * It is not used.
                 */
                @Composable
                operator fun invoke(rowScope: RowScope) {
                    Text(
                        if (busy) "处理中…" else "确定",
                        color = if (danger) Color(0xFFE0574F) else Color(0xFF07C160),
                    )
                }
            }

@Composable
internal fun RowScope.ConfirmButtonLabel(goldColor: Color) {
    // Drawn in goldColor, unlike the dim cancel and close labels.
    Text(text = "确定", color = goldColor)
}

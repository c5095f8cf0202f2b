/*
 * Renders one line of small, dimmed, centered text as a lazy list item, with the text and color
 * fixed at construction.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatDimCenteredText(
    private val text: String,
    private val dimColor: Color
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called with a lazy item scope
     * as receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = dimColor,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

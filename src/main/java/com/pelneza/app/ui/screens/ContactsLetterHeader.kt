/*
 * Draws a full-width header for one letter of the contacts list, in small dimmed text over a strip
 * whose fill depends on the theme.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxDarkCard

@Composable
internal fun ContactsLetterHeader(
    letter: String,
    dimColor: Color,
) {
    Text(
        letter,
        Modifier
            .fillMaxWidth()
            .background(if (isInDarkTheme()) wxDarkCard else Color(0xFFF7F7F7))
            .padding(horizontal = 16.dp, vertical = 4.dp),
        color = dimColor,
        fontSize = 12.sp,
    )
}

/*
 * Picks a row label by busy: a small white spinner, gap and progress text while busy, otherwise
 * bold action text.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SetPwFormBusyLabel(busy: Boolean) {
    // Only the busy branch adds the spinner and spacer, so the row holds three children when busy
    // and one otherwise.
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("设置中…")
    } else Text("设置并进入", fontWeight = FontWeight.Bold)
}

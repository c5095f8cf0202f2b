/*
 * Draws a list of colour strings as tappable circles in a flow row and shares one MutableState
 * with the caller. Tapping a circle writes its string into that state. Recomposition then moves
 * the check mark to the matching swatch.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// One round swatch per palette colour; the selected one shows a check mark.
@Composable
fun FlowRowScope.PaletteSwatches(palette: List<String>, selColor: MutableState<String>) {
    for (p in palette) {
        // This is a plain string comparison, so an entry that differs from the state only in case
        // or format shows no check mark.
        val isSel = selColor.value == p
        // Each entry must be a string that android.graphics.Color.parseColor accepts, such as
        // "#RRGGBB", or composing this swatch throws.
        Box(
            modifier = Modifier.padding(4.dp).size(42.dp).clip(CircleShape)
                .background(Color(android.graphics.Color.parseColor(p)))
                .clickable { selColor.value = p },
            contentAlignment = Alignment.Center
        ) {
            if (isSel) Icon(Icons.Filled.Check, "已选中", Modifier.size(20.dp), tint = Color.White)
        }
    }
}

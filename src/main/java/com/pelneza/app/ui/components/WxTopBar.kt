/*
 * Draws a full-width top bar with an optional back control at the start, a title centred over the
 * whole width and caller-supplied actions at the end, all layered in one Box. When colours are
 * left unspecified they fall back to the theme's wxTextPrimary and wxTopBar values, and a themed
 * divider is drawn under the bar.
 */
package com.pelneza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTopBar

/**
 * A back control appears only when onBack is given. leadingText just picks text instead of the
 * arrow icon and has no effect when onBack is null.
 */
@Composable
fun WxTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    leadingText: String? = null,
    titleColor: Color = Color.Unspecified,
    backgroundColor: Color = Color.Unspecified,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Color.Unspecified is the marker for "use the theme", so callers cannot ask for Unspecified
    // itself. Any real colour, transparent included, overrides the theme.
    val resolvedTitleColor = if (titleColor == Color.Unspecified) wxTextPrimary() else titleColor
    val resolvedContainerColor = if (backgroundColor == Color.Unspecified) wxTopBar() else backgroundColor
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each child of a Box is placed on its own, so the width of the back control or the
        // actions does not shift the centred title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(resolvedContainerColor)
                .padding(vertical = 11.dp),
        ) {
            if (onBack != null) {
                if (leadingText != null) {
                    // The padding before clip and clickable works as an outer margin. The padding
                    // after them widens the rounded tap and ripple area around the text.
                    Text(
                        text = leadingText,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 14.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onBack)
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                        color = resolvedTitleColor,
                        fontSize = 15.sp,
                    )
                } else {
                    // size(18.dp) comes last, so the tappable area is 18 + 2×6 = 30dp wide and 18
                    // + 2×4 = 26dp tall.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
                        contentDescription = "返回",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onBack)
                            .padding(horizontal = 6.dp, vertical = 4.dp)
                            .size(18.dp),
                        tint = resolvedTitleColor,
                    )
                }
            }
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = resolvedTitleColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            // The actions lambda runs in RowScope, so its items are laid out in call order and end
            // 14dp from the end edge.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
        // The divider sits outside the Box, so it is not painted with the container background.
        HorizontalDivider(color = wxDivider())
    }
}

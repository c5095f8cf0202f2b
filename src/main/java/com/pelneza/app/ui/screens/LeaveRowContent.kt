/*
 * Renders a full-width, centred, red-tinted button for a lazy list with 24dp gaps above and below.
 * Tapping it sets the shared leave-confirmation flag through a remembered click object, so the
 * leave action itself waits for that confirmation.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LeaveRowContent(
    private val showLeaveConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Matching 24dp spacers frame the button apart from the rows around it.
        Spacer(Modifier.height(24.dp))
        // Modifier order matters here: horizontal padding comes before clip, so the rounded tint
        // is inset 16dp from each edge. Clip precedes background and clickable, so the tint and
        // the touch feedback follow the 10dp corners. Vertical padding comes after clickable, so
        // its 14dp sits inside the tappable area.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFF4444).copy(alpha = 0.12f))
                .clickable(onClick = remember { LeaveConfirmClick(showLeaveConfirm) })
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
        ) { Text("退出群聊", color = Color(0xFFFF4444), fontSize = 15.sp, fontWeight = FontWeight.Medium) }
        Spacer(Modifier.height(24.dp))
    }
}

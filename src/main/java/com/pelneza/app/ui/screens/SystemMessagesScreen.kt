/*
 * Shows a list of system notices, each a timestamp paired with text, where a row can be swiped
 * left to reveal a delete action or tapped to expand its text. SystemMessagesScreen reads the
 * notices from ChatViewModel and sends clear and delete requests back to it. It also keeps one
 * shared openSwipeId, the timestamp of the swiped-open row. Each row is wrapped in
 * SwipeToDeleteBox, which reports its open or closed state upward and snaps shut when the screen
 * no longer marks it open. formatSysTime renders the timestamp shown above each notice.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.viewmodel.ChatViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

@Composable
fun SystemMessagesScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    cardColor: Color = Color.Unspecified,
    textColor: Color = Color.Unspecified,
    dimColor: Color = Color.Unspecified,
    goldColor: Color = Color.Unspecified
) {
    // Color.Unspecified acts as a "use the theme" marker, so a caller passing nothing gets the wx
    // theme colors while any explicit color wins; the accent falls back to a fixed blue instead.
    val cardBg = if (cardColor == Color.Unspecified) wxCard() else cardColor
    val txtCol = if (textColor == Color.Unspecified) wxTextPrimary() else textColor
    val dimCol = if (dimColor  == Color.Unspecified) wxTextSecondary() else dimColor
    val goldCol = if (goldColor == Color.Unspecified) Color(0xFF1E88E5) else goldColor

    val systemNotices = viewModel.systemNotices
    // 用时间戳追踪当前滑开的通知
    var openSwipeId by remember { mutableStateOf<Long?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar(
            title = "系统消息",
            onBack = onBack,
            titleColor = wxTextPrimary(),
            backgroundColor = wxTopBar()
        ) {
            // The clear action is only offered while there is something to clear.
            if (systemNotices.isNotEmpty()) {
                Text("清空", color = wxRed, fontSize = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { viewModel.clearSystemNotices() }
                        .padding(horizontal = 6.dp, vertical = 4.dp))
            }
        }

        if (systemNotices.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无系统消息", color = dimCol, fontSize = 15.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // 点击列表时收起已滑开的项
                        detectTapGestures(onTap = { openSwipeId = null })
                    },
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                itemsIndexed(systemNotices) { _, notice ->
                    val ts = notice.first
                    // This flag is remembered per list position, not per timestamp, so it stays
                    // with the slot rather than with a particular notice.
                    var expanded by remember { mutableStateOf(false) }
                    SwipeToDeleteBox(
                        onDelete = { viewModel.removeSystemNoticeByTimestamp(ts); openSwipeId = null },
                        isOpen = openSwipeId == ts,
                        onOpenChange = { shouldOpen -> openSwipeId = if (shouldOpen) ts else null },
                        cardBg = cardBg,
                        dimCol = dimCol
                    ) {
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .clickable { expanded = !expanded }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text(
                                text = formatSysTime(ts),
                                color = dimCol, fontSize = 11.sp
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = notice.second,
                                color = txtCol,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                maxLines = if (expanded) Int.MAX_VALUE else 3,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats as month-day and 24-hour time in the default locale and time zone; for example 0 in a
 * UTC zone gives 01-01 00:00. Any formatting failure yields an empty string instead of throwing.
 */
internal fun formatSysTime(ts: Long): String = try {
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ts))
} catch (_: Exception) { "" }

@Composable
private fun SwipeToDeleteBox(
    onDelete: () -> Unit,
    isOpen: Boolean = false,
    onOpenChange: (Boolean) -> Unit = {},
    cardBg: Color,
    dimCol: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    content: @Composable () -> Unit
) {
    // Holds the card's horizontal shift in pixels, which is kept between -deleteWidthPx (fully
    // open) and 0 (closed).
    val offsetX = remember { mutableStateOf(0f) }
    // The gesture below starts once per row slot; it reads the latest callback, so a row that now
    // shows another notice reports that notice's timestamp.
    val currentOnOpenChange by rememberUpdatedState(onOpenChange)
    // The reveal width is 80dp converted to pixels; at density 2 that is 160px.
    val deleteWidthPx = with(LocalDensity.current) { 80.dp.toPx() }

    // This is how the parent closes a row: when isOpen turns false, for example because another
    // row opened or the list was tapped, the card slides back to 0.
    LaunchedEffect(isOpen) {
        if (!isOpen && offsetX.value != 0f) {
            offsetX.value = 0f
        }
    }

    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))) {
        // The red delete layer sits under the card at full size and is only exposed where the card
        // has moved left.
        Box(Modifier.matchParentSize().background(Color(0xFFE53935)), contentAlignment = Alignment.CenterEnd) {
            Text("删除", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 16.dp).clickable {
                    onDelete()
                })
        }
        Box(
            Modifier.fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(cardBg)
                .pointerInput(Unit) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (offsetX.value < -deleteWidthPx / 2f) {
                                offsetX.value = -deleteWidthPx
                                currentOnOpenChange(true)
                            } else {
                                offsetX.value = 0f
                                currentOnOpenChange(false)
                            }
                        },
                        onDragCancel = {
                            offsetX.value = 0f
                            currentOnOpenChange(false)
                        },
                        onHorizontalDrag = { _, dx ->
                            if (dx < 0 || offsetX.value < 0f) {
                                offsetX.value = (offsetX.value + dx).coerceIn(-deleteWidthPx, 0f)
                            }
                        }
                    )
                },
        ) {
            content()
        }
    }
}

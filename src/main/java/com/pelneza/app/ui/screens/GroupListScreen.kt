/*
 * Shows the screen that lists chat groups, leaving out private ones, and turns each group's last
 * message into a one-line preview. The screen asks the view model to refresh once, then reads
 * viewModel.groups and filters out entries whose isPrivate is true. Each visible group becomes a
 * GroupRow, and tapping a row passes that group to onOpenGroup. The preview text comes from
 * groupPreview, which decrypts message content through ChatCrypto using the group id.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.ChatGroup
import com.pelneza.app.model.ChatMessagePreview
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel

// ────────────────────────────────────────────────────────────────────────────
// 群聊列表
// ────────────────────────────────────────────────────────────────────────────
@Composable
fun GroupListScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenGroup: (ChatGroup) -> Unit,
    cardColor: Color = wxCard(), textColor: Color = wxTextPrimary(),
    dimColor: Color = wxTextSecondary(), goldColor: Color = wxGreen
) {
    // LaunchedEffect keyed on Unit runs refreshGroups once when the screen enters composition, not
    // on every recomposition; the rows come from whatever viewModel.groups holds.
    LaunchedEffect(Unit) { viewModel.refreshGroups() }
    val groups = viewModel.groups

    Column(Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar("群聊", onBack = onBack)
        if (groups.none { !it.isPrivate }) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("暂无群聊", color = dimColor, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by id keeps each row's state tied to its group when the list reorders.
                // Lazy list keys must be unique, so two visible groups with the same id would fail
                // at runtime.
                items(groups.filter { !it.isPrivate }, key = { it.id }) { g ->
                    GroupRow(g, cardColor, textColor, dimColor, goldColor) {
                        onOpenGroup(g)
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupRow(
    group: ChatGroup,
    cardColor: Color = wxCard(), textColor: Color = wxTextPrimary(), dimColor: Color = wxTextSecondary(),
    goldColor: Color = wxGreen, onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is a fixed 42dp square with rounded corners and a white group icon.
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(6.dp))
                .background(wxGreen),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.Icon(Icons.Default.Group, null, Modifier.size(24.dp), Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left over, so the badge and chevron stay at
        // the end and long names are cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                group.name, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The second line appears only when lastMsg is non-null. Without it the row shows just
            // the name.
            group.lastMsg?.let { last ->
                Text(
                    "${last.senderName}: ${groupPreview(last, group.id)}",
                    color = dimColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The badge appears only for counts above zero, and the text caps at two characters: 9
        // shows "9" and 12 shows "9+".
        if (group.unread > 0) {
            Box(
                Modifier.clip(CircleShape).background(wxRed)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    if (group.unread > 9) "9+" else "${group.unread}",
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        androidx.compose.material3.Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), dimColor)
    }
}

/**
 * The branches are checked in order, so a recalled flag beats the private flag, and both beat the
 * message type. For example, a recalled image shows the recall text. Unlisted types decrypt the
 * content with the group id and show a fallback label when decrypt returns null.
 */
internal fun groupPreview(last: ChatMessagePreview, groupId: Int): String = when {
    last.recalled -> "撤回了一条消息"
    last.isPrivate -> "[私密讯息]"
    last.type == "image" -> "[图片]"
    last.type == "voice" -> "[语音]"
    last.type == "video" -> "[视频]"
    // A null decrypt result is parsed as "{}", and a parse failure gives null. Both cases end in
    // the bare location label with no name.
    last.type == "location" -> {
        val raw = ChatCrypto.decrypt(last.content, groupId)
        val loc = try { org.json.JSONObject(raw ?: "{}") } catch (_: Throwable) { null }
        val name = loc?.optString("name").orEmpty()
        if (name.isNotBlank()) "[位置] $name" else "[位置]"
    }
    // The result falls back to the raw content when decrypt either throws or returns null, and at
    // most 20 characters are kept.
    last.type == "file" -> "[文件] ${(runCatching { ChatCrypto.decrypt(last.content, groupId) }.getOrNull() ?: last.content).take(20)}"
    last.type == "call_record" -> {
        val raw = ChatCrypto.decrypt(last.content, groupId)
        val info = try { org.json.JSONObject(raw ?: "{}") } catch (_: Throwable) { null }
        // When the JSON is missing or unparseable, the defaults are direction "out", duration 0,
        // not connected and an audio call. Such a record reaches the final "not connected" case.
        val direction = info?.optString("direction", "out") ?: "out"
        val duration = info?.optInt("duration", 0) ?: 0
        val connected = info?.optBoolean("connected", false) ?: false
        val label = if ((info?.optString("call_type", "audio") ?: "audio") == "video") "[视频通话]" else "[语音通话]"
        // A connected call counts as completed only when its duration is positive. For example,
        // connected with duration 0 falls through to the direction checks, and there "in" shows a
        // missed call.
        when {
            connected && duration > 0 -> "$label 通话时长 ${duration}秒"
            direction == "reject" -> "$label 对方已拒绝"
            direction == "in" -> "$label 未接来电"
            else -> "$label 未接通"
        }
    }
    else -> ChatCrypto.decrypt(last.content, groupId) ?: "[无法解密]"
}

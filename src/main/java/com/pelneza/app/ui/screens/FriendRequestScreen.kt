/*
 * Shows the list of incoming friend requests held by ChatViewModel and asks the view model to load
 * them when the screen appears. FriendRequestScreen builds the top bar and a lazy list, and hands
 * each request to RequestItem along with accept and reject callbacks. Those callbacks pass the
 * row's own request object back to the view model, which decides what changes. The screen itself
 * keeps no state: what each row shows depends only on that request's status string.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.pelneza.app.model.FriendRequest
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * 「新的朋友」页面：展示好友申请列表，待处理的申请可以接受或拒绝。
 *
 * @param viewModel ChatViewModel，提供好友申请列表
 * @param onBack 返回按钮回调
 * @param onAddFriend 右上角"添加朋友"入口回调
 */
@Composable
fun FriendRequestScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onAddFriend: () -> Unit,
    cardColor: Color = MaterialTheme.colorScheme.surface,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    dimColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    goldColor: Color = MaterialTheme.colorScheme.primary
) {
    // The list is read again on every recomposition, and the same value drives both the
    // empty-state check and the rows below.
    val requests = viewModel.friendRequests
    // The Unit key never changes, so the load runs once each time this screen enters composition,
    // not on every recomposition; leaving the screen and coming back triggers it again.
    LaunchedEffect(Unit) { viewModel.loadFriendRequests() }

    Column(modifier = Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar("新的朋友", onBack, actions = { Text(
            "添加朋友",
            color = goldColor,
            fontSize = 14.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onAddFriend)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) },)

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The placeholder is added only for an empty list; in that case items() adds nothing,
            // so the placeholder is the only entry.
            if (requests.isEmpty()) {
                item {
                    Text(
                        "暂无好友申请",
                        color = dimColor,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                    )
                }
            }

            // Keying by id keeps each row's identity when requests are removed or reordered, and
            // LazyColumn throws if two requests share an id; each callback captures req, so a tap
            // acts on that row's request.
            items(requests, key = { it.id }) { req ->
                RequestItem(
                    request = req,
                    cardColor = cardColor, textColor = textColor, dimColor = dimColor, goldColor = goldColor,
                    onAccept = {
                        viewModel.acceptRequest(req)
                    },
                    onReject = {
                        viewModel.rejectRequest(req)
                    }
                )
            }
        }
    }
}

/**
 * Lays out one request row: the avatar, then a name and message column that fills the free width,
 * then either action buttons or a status label depending on the request's status.
 */
@Composable
private fun RequestItem(
    request: com.pelneza.app.model.FriendRequest,
    cardColor: Color = MaterialTheme.colorScheme.surface,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    dimColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    goldColor: Color = MaterialTheme.colorScheme.primary,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 头像
        AvatarImage(
            avatar = request.avatar,
            name = request.nickname,
            size = 44.dp,
            bg = goldColor.copy(alpha = 0.25f),
            fg = goldColor,
        )
        // The 12dp gap separates the 44dp avatar from the text column.
        Spacer(Modifier.width(12.dp))

        // 中间：昵称 + 申请消息
        Column(modifier = Modifier.weight(1f)) {
            Text(
                request.nickname,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The message and its 2dp spacer are skipped when the message is null, empty or only
            // whitespace, so such rows show just the nickname.
            if (!request.message.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    request.message,
                    color = dimColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 右侧按钮：仅 pending 状态显示
        if (request.status == "pending") {
            // The buttons appear only when status exactly equals "pending"; any other spelling or
            // case goes to the label branch instead.
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = onAccept,
                modifier = Modifier.height(32.dp),
                colors = ButtonDefaults.buttonColors(containerColor = wxGreen),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Text("接受")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = onReject,
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text("拒绝", color = dimColor, fontSize = 13.sp)
            }
        } else {
            // "approved" and "rejected" are mapped to Chinese labels; any other status value is
            // shown as its raw string, in the same dim style.
            Text(
                when (request.status) {
                    "approved" -> "已添加"
                    "rejected" -> "已拒绝"
                    else -> request.status
                },
                color = dimColor,
                fontSize = 13.sp,
            )
        }
    }
}

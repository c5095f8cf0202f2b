/*
 * Lets a group member pick another member and hand group ownership to them. On entry it asks the
 * view model to load the group's members, drops the signed-in user, and shows the rest as a list
 * where a tap stores one member id in local state. The top bar's 完成 action works only once a
 * member is selected and no request is running. Pressing it sends the group id and chosen id to
 * the chat API, shows a toast with the outcome, and calls onDone only on success. A transferring
 * flag is shared by the button state and the request, so one transfer runs at a time.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

/**
 * 转让群主 — 从群成员列表中选取新群主
 */
@Composable
fun TransferOwnerScreen(
    viewModel: ChatViewModel,
    groupId: Int,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    // Read from the view model so the list refreshes when loadMembers replaces it.
    val members = viewModel.members
    val currentUserId = AuthManager.chatUserId
    val textPrimary = wxTextPrimary()
    val textSecondary = wxTextSecondary()
    val goldColor = wxGreen
    // Scope bound to this composition; the transfer request is launched in it.
    val scope = rememberCoroutineScope()

    // Holds at most one chosen member id; null means nothing is chosen yet, which keeps Done
    // disabled.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    // True while the transfer request is in flight; it blocks a second submission and greys out
    // Done.
    var transferring by remember { mutableStateOf(false) }

    // 加载群成员
    LaunchedEffect(groupId) {
        // Keyed on groupId, so members reload only when the screen is shown for a different group,
        // not on every recomposition.
        viewModel.loadMembers(groupId)
    }

    // 排除当前用户，只显示可选成员
    val candidates = remember(members, currentUserId) {
        // Recomputed only when the members list or the signed-in id changes.
        members.filter { it.id != currentUserId }
    }

    /** 执行转让 */
    fun doTransfer() {
        // These two guards repeat the Done button's enabled check, so a stray call still cannot
        // start a second request.
        val target = selectedId ?: return
        if (transferring) return
        transferring = true
        scope.launch {
            try {
                // A missing token does not stop the call; the request is still made and its reply
                // is handled below.
                val token = AuthManager.chatToken ?: ""
                val result = ChatApiClient.transferGroupOwner(token, groupId, target)
                // optBoolean gives false when the key is absent, so any reply without success set
                // to true takes the error branch.
                if (result.optBoolean("success")) {
                    Toast.makeText(viewModel.context, "已转让群主", Toast.LENGTH_SHORT).show()
                    onDone()
                } else {
                    // Shows the server's detail text, or the default 转让失败 when the reply has no
                    // detail field.
                    val detail = result.optString("detail", "转让失败")
                    Toast.makeText(viewModel.context, detail, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Network or parsing errors land here and show the exception message after the
                // failure prefix.
                Toast.makeText(viewModel.context, "转让失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Cleared after success, failure or exception alike, which re-enables Done.
            transferring = false
        }
    }

    // Done turns bold as soon as a member is selected, even during a transfer, while its colour
    // and clickability also depend on transferring.
    Column(
        modifier = Modifier.fillMaxSize().background(wxBg()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // 顶部栏："取消" / "选择新群主" / "完成"
        WxTopBar(
            title = "选择新群主",
            onBack = onBack,
            leadingText = "取消",
            actions = {
                val canDone = selectedId != null && !transferring
                Text(
                    text = "完成",
                    color = if (canDone) goldColor else textSecondary,
                    fontSize = 15.sp,
                    fontWeight = if (selectedId != null) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = canDone) { doTransfer() }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        )

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by member id, so positions and row state stay stable when the member
            // list reloads.
            items(candidates, key = { it.id }) { member ->
                val isSelected = selectedId == member.id

                // A tap replaces the selection; tapping the selected row again keeps it, so the
                // only way to change it is to choose another member.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isSelected) wxCard() else Color.Transparent)
                        .clickable { selectedId = member.id }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 头像
                    AvatarImage(avatar = member.avatar, name = member.nickname,
                        size = 40.dp, bg = goldColor.copy(alpha = 0.25f), fg = goldColor)
                    Spacer(modifier = Modifier.width(12.dp))

                    // 昵称
                    Text(
                        text = member.nickname,
                        color = textPrimary, fontSize = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )

                    // 角色标签
                    if (member.id == viewModel.groupOwnerId) {
                        // The owner tag comes from comparing with the view model's groupOwnerId,
                        // not from member.role.
                        Text("群主", color = goldColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The id check stops an owner whose role is admin from showing both tags, so
                    // each row shows at most one tag.
                    if (member.role == "admin" && member.id != viewModel.groupOwnerId) {
                        Text("管理员", color = Color(0xFF3B82F6), fontSize = 11.sp)
                        Spacer(Modifier.width(8.dp))
                    }

                    // 选中指示
                    Box(
                        modifier = Modifier
                            .size(20.dp).clip(CircleShape)
                            .background(if (isSelected) wxGreen else Color.Transparent)
                            .border(if (isSelected) 0.dp else 1.dp, textSecondary, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected shows a filled circle with a white check and no border;
                        // unselected shows an empty circle with a 1 dp outline.
                        if (isSelected) Icon(Icons.Filled.Check, null, Modifier.size(13.dp), Color.White)
                    }
                }
                // Drawn after every row, including the last one.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.08f))
            }
        }
    }
}

/*
 * Draws a group-management settings screen for one group and keeps a small amount of local state
 * in step with the server. On entry it asks the view model to load the members and fetches the
 * group settings to seed the approval switch. Flipping that switch updates the screen at once,
 * writes the new mode to the server, and rolls the switch back if the write throws. Owner-only
 * rows for transfer and dismissal depend on comparing the view model's owner id with the logged-in
 * chat user. Navigation is left to the caller's callbacks, and two private helpers draw the switch
 * rows and the tappable entry rows.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The caller supplies navigation through the lambda parameters, and this screen never navigates by
 * itself. onJoinRequests and onDismissed default to no-ops, so callers that leave them out get
 * rows or dialog actions that do nothing extra.
 */
@Composable
fun GroupManageScreen(
    viewModel    : ChatViewModel,
    groupId      : Int,
    onBack       : () -> Unit,
    onTransfer   : () -> Unit,
    onManageAdmins: () -> Unit,
    onJoinRequests: () -> Unit = {},
    onDismissed  : () -> Unit = {}
) {
    // members is read on every recomposition, so the owner and admin checks below follow whatever
    // loadMembers later publishes.
    val members = viewModel.members
    val red = wxRed
    val textPrimary   = wxTextPrimary()
    val textSecondary = wxTextSecondary()
    val scope = rememberCoroutineScope()

    // 进群是否需要审批（group.invite_mode == approval）
    var inviteMode  by remember { mutableStateOf("all") }
    // 仅群主/管理员可修改群聊名称（仅本地状态）
    var renamePolicy by remember { mutableStateOf(true) }

    var showDismissConfirm by remember { mutableStateOf(false) }
    val myId = AuthManager.chatUserId
    // Ownership compares the group's owner id with the logged-in chat user id held in myId.
    val isOwner = viewModel.groupOwnerId == myId
    val isAdmin = isOwner || members.any { it.id == myId && it.role == "admin" }

    // Keyed on groupId, so this block runs again whenever the screen is shown for a different
    // group. loadMembers is called before the token check, so members still load when no token is
    // available.
    LaunchedEffect(groupId) {
        viewModel.loadMembers(groupId)
        // 读取群当前 invite_mode
        try {
            // With no token the block returns early, and inviteMode keeps its initial value of
            // "all".
            val token = AuthManager.chatToken ?: return@LaunchedEffect
            val res = ChatApiClient.getGroupSettings(token, groupId)
            // The mode is read from the path data.group.invite_mode, and a missing object at
            // either level leaves inviteMode unchanged.
            val grp = res.optJSONObject("data")?.optJSONObject("group")
            if (grp != null) {
                // optString returns a blank string when the key is absent, and ifBlank maps that
                // to "all". A group with no stored mode therefore shows the switch off.
                inviteMode = grp.optString("invite_mode").ifBlank { "all" }
            }
        } catch (_: Exception) {}
    }

    Column(Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar(title = "群管理", onBack = onBack)

        // Only this inner column scrolls, so the top bar stays fixed above the rows.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {

            // 进群需要群主/管理员确认（切换后立即同步到服务端）
            ManageRow(
                title = "进群需要群主/群管理员确认",
                subtitle = "开启后新成员进群需群主审批",
                checked = inviteMode == "approval",
                onCheckedChange = { on ->
                    val newMode = if (on) "approval" else "all"
                    val oldMode = inviteMode
                    inviteMode = newMode
                    scope.launch {
                        // Local state has already flipped, so the switch moves immediately. When
                        // the request fails, the switch goes back to the old mode.
                        try {
                            val token = AuthManager.chatToken ?: ""
                            // The rollback in the catch block only runs while inviteMode still
                            // equals newMode. For example, if the user turns the switch on
                            // (newMode "approval") and then off again before the first request
                            // fails, inviteMode is already "all", and the late failure does not
                            // undo the newer choice.
                            ChatApiClient.updateGroupSettings(
                                token, groupId,
                                JSONObject().put("invite_mode", newMode)
                            )
                        } catch (_: Exception) { if (inviteMode == newMode) inviteMode = oldMode }
                    }
                }
            )
            // Each divider is indented 16.dp on both sides and uses the secondary text colour at
            // 12% alpha, so the lines look faint against the card rows.
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.12f))

            // 进群申请入口（需先开启进群确认）
            if (inviteMode == "approval") {
                // This row is shown only while inviteMode is "approval". Turning the switch off
                // hides it immediately, before the server has answered.
                ManageEntry(title = "进群申请", value = "查看待审批的新成员", onClick = onJoinRequests)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.12f))
            }

            // 仅群主/群管理员可修改群聊名称（开关）
            ManageRow(
                title = "仅群主/群管理员可修改群聊名称",
                subtitle = "关闭后所有成员可修改",
                checked = renamePolicy,
                onCheckedChange = { renamePolicy = it }
            )
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.12f))

            // 群主管理权转让（群主可见）
            if (isOwner) {
                ManageEntry(title = "群主管理权转让", onClick = onTransfer)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.12f))
            }

            // 群管理员
            ManageEntry(title = "群管理员", value = "设置/撤销管理员", onClick = onManageAdmins)
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = textSecondary.copy(alpha = 0.12f))

            // Only the owner sees the dismiss button, and tapping it opens the confirmation dialog
            // rather than acting straight away.
            if (isOwner) {
                Spacer(Modifier.height(28.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(red.copy(alpha = 0.12f))
                        .clickable { showDismissConfirm = true }
                        .padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("解散该群聊", color = red, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The confirm button hides the dialog, starts dismissGroup with onDismissed as its callback,
    // and then calls onBack straight away. Leaving the screen therefore does not wait for the
    // dismissal result.
    if (showDismissConfirm) {
        AlertDialog(
            onDismissRequest = { showDismissConfirm = false },
            title = { Text("解散群聊", color = textPrimary) },
            text  = { Text("解散后所有成员将无法继续在此群聊天，确定解散？", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    showDismissConfirm = false
                    viewModel.dismissGroup(groupId) { onDismissed() }
                    onBack()
                }) { Text("解散", color = red) }
            },
            dismissButton = {
                TextButton(onClick = { showDismissConfirm = false }) { Text("取消", color = textSecondary) }
            }
        )
    }
}

/**
 * Draws a card-coloured row with a title, an optional subtitle and a trailing switch. The switch's
 * state belongs entirely to the caller, which passes checked in and receives changes through
 * onCheckedChange.
 */
@Composable
private fun ManageRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(wxCard()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all the spare width, which pushes the switch to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = wxTextPrimary())
            // A blank subtitle drops the second line entirely, so the row is only as tall as the
            // title.
            if (subtitle.isNotBlank()) {
                Text(subtitle, fontSize = 12.sp, color = wxTextSecondary(), modifier = Modifier.padding(top = 2.dp))
            }
        }
        // Only the checked colours are overridden, white thumb on a green track, and the unchecked
        // colours come from SwitchDefaults.
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = wxGreen)
        )
    }
}

/**
 * value defaults to an empty string, and blank values show no text, only the title and the
 * chevron.
 */
@Composable
private fun ManageEntry(title: String, value: String = "", onClick: () -> Unit) {
    // clickable comes before the padding, so the whole padded row, including its margins, responds
    // to taps.
    Row(
        modifier = Modifier.fillMaxWidth().background(wxCard()).clickable { onClick() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 15.sp, color = wxTextPrimary(), modifier = Modifier.weight(1f))
        if (value.isNotBlank()) {
            // Long values are kept to one line and cut off with an ellipsis. The title's
            // weight(1f) leaves the value only the width it needs.
            Text(value, fontSize = 14.sp, color = wxTextSecondary(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The chevron has a null content description, so accessibility services read only the
        // row's text.
        Icon(Icons.Filled.ChevronRight, null, Modifier.padding(start = 4.dp).size(18.dp), tint = wxTextSecondary())
    }
}

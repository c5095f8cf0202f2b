/*
 * Lets the group owner view, add and revoke group admins, with a cap of three. On entry it asks
 * the view model to load the group's members, then derives the admin list from members whose role
 * is "admin" and shows them with a revoke action under an explanatory card. The add row opens a
 * selection dialog of members who are neither admins nor the owner. Adding and revoking both call
 * ChatApiClient.setGroupAdmin with the stored chat token and then reload members, and the reload
 * rebuilds the admin list. The three-admin cap is checked both at the add row and inside the
 * dialog's selection.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelneza.app.model.ChatMember
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群管理员设置页：
 *   - 显示当前管理员列表，可撤销
 *   - 列表上方「+」添加成员
 */
@Composable
fun GroupAdminScreen(
    viewModel: ChatViewModel,
    groupId: Int,
    onBack: () -> Unit
) {
    val members = viewModel.members
    val textColor = wxTextPrimary()
    val dimColor = wxTextSecondary()
    val goldColor = wxGreen
    val scope = rememberCoroutineScope()
    var showAddDialog by remember { mutableStateOf(false) }

    val groupOwnerId = viewModel.groupOwnerId
    // Admins are recomputed only when the members value changes, since remember is keyed on it;
    // the role is matched as the exact string "admin".
    val admins = remember(members) { members.filter { it.role == "admin" } }
    // The cap is compared to the count currently shown, e.g. 2 admins gives true and 3 gives
    // false.
    val canAdd = admins.size < 3

    // This runs again only when groupId changes, so the members load once per group while the
    // screen stays in composition.
    LaunchedEffect(groupId) { viewModel.loadMembers(groupId) }

    Column(Modifier.fillMaxSize().background(wxBg())) {
        WxTopBar("群管理员", onBack)

        // 说明文字
        Column(
            Modifier
                .fillMaxWidth()
                .background(wxCard())
                .padding(16.dp)
        ) {
            Text(
                "管理员可协助群主管理群聊，拥有发布群公告、移除群成员等能力",
                color = dimColor, fontSize = 13.sp
            )
            Spacer(Modifier.height(4.dp))
            Text("只有群主具备设置管理员、解散群聊的能力", color = dimColor, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("最多可设置3个管理员", color = dimColor, fontSize = 13.sp)
        }

        // 添加成员按钮（+ 图标）
        Row(
            Modifier
                .fillMaxWidth()
                .background(wxCard())
                .clickable {
                    // This reads the canAdd captured at the last recomposition, so it stays
                    // current only after a member reload recomposes the screen.
                    if (canAdd) {
                        showAddDialog = true
                    } else {
                        // The toast uses the view model's context rather than LocalContext, unlike
                        // the dialog below.
                        Toast.makeText(viewModel.context, "最多可设置3个管理员", Toast.LENGTH_SHORT).show()
                    }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(wxGreen),
                contentAlignment = Alignment.Center
            ) {
                Text("+", color = Color.White, fontSize = 20.sp)
            }
            Spacer(Modifier.width(12.dp))
            Text("添加成员", color = textColor, fontSize = 15.sp)
        }

        HorizontalDivider(color = dimColor.copy(alpha = 0.12f))

        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by member id so they keep their identity across reloads; LazyColumn
            // requires these keys to be distinct, so two admins with the same id would fail here.
            items(admins, key = { it.id }) { admin ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarImage(admin.avatar, admin.nickname, 36.dp, goldColor.copy(alpha = 0.25f), goldColor)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(admin.nickname, color = textColor, fontSize = 14.sp)
                    }
                    // 撤销按钮
                    Text(
                        "撤销",
                        color = Color(0xFFE05252),
                        fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            // Revoking does not remove the row locally; it disappears only once
                            // the reload inside revokeAdmin updates the members.
                            revokeAdmin(scope, groupId, viewModel, admin.id)
                        }.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
                HorizontalDivider(
                    Modifier.padding(start = 82.dp),
                    color = dimColor.copy(alpha = 0.08f)
                )
            }

            // The placeholder is added as a separate item after the admin rows, so it shows only
            // when the filtered list is empty.
            if (admins.isEmpty()) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("暂无管理员", color = dimColor, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // 添加管理员弹窗
    if (showAddDialog) {
        // Candidates drop current admins and the owner, so the owner can never be offered as an
        // admin; the list is refiltered on each recomposition while the dialog is open.
        val nonAdmins = members.filter { it.role != "admin" && it.id != groupOwnerId }
        AddAdminDialog(
            vm = viewModel,
            groupId = groupId,
            candidates = nonAdmins,
            existingCount = admins.size,
            textColor = textColor,
            dimColor = dimColor,
            goldColor = goldColor,
            onDismiss = { showAddDialog = false },
            onDone = { selected ->
                scope.launch {
                    // Users are set one at a time. A failed request for one user does not stop the
                    // rest; the member reload still runs, and the toast names the last failure.
                    var error: String? = null
                    for (userId in selected) {
                        try {
                            // A missing token falls back to an empty string instead of skipping
                            // the request.
                            val token = AuthManager.chatToken ?: ""
                            val d = ChatApiClient.setGroupAdmin(token, groupId, userId, true)
                            // A reply without a true "success" flag records its message, or a
                            // default text when the message is blank, as the current error.
                            if (!d.optBoolean("success")) error = d.optString("message").ifBlank { "设置失败" }
                        } catch (e: Exception) { error = e.message }
                    }
                    // The reload runs after every request in the loop, including after failures,
                    // so partially applied changes still show up.
                    viewModel.loadMembers(groupId)
                    // A null error means no request failed, so the success text is shown;
                    // otherwise the last recorded error is shown.
                    Toast.makeText(viewModel.context, error?.let { "操作失败：$it" } ?: "管理员已更新", Toast.LENGTH_SHORT).show()
                }
                showAddDialog = false
            }
        )
    }
}

/**
 * Clears one member's admin role in the screen's coroutine scope. Only a reply whose success flag
 * is true shows a toast and reloads members, and a thrown exception shows its message. A reply
 * without success changes nothing on screen.
 */
private fun revokeAdmin(scope: CoroutineScope, groupId: Int, vm: ChatViewModel, targetUserId: Int) {
    scope.launch {
        try {
            val token = AuthManager.chatToken ?: ""
            val d = ChatApiClient.setGroupAdmin(token, groupId, targetUserId, false)
            if (d.optBoolean("success")) {
                Toast.makeText(vm.context, "已撤销管理员", Toast.LENGTH_SHORT).show()
                vm.loadMembers(groupId)
            }
        } catch (e: Exception) {
            Toast.makeText(vm.context, "操作失败：" + e.message, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Holds the dialog's own selection and limits it to the slots left under the cap. It hands the
 * chosen ids to onDone only when the confirm button is pressed.
 */
@Composable
private fun AddAdminDialog(
    vm: ChatViewModel,
    groupId: Int,
    candidates: List<ChatMember>,
    existingCount: Int,
    textColor: Color,
    dimColor: Color,
    goldColor: Color,
    onDismiss: () -> Unit,
    onDone: (List<Int>) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The selection is remembered only while the dialog is in composition, so closing and
    // reopening it starts with nothing selected.
    val selected = remember { mutableStateListOf<Int>() }
    // Slots left are 3 minus the current admins, e.g. one existing admin leaves 2; the caller
    // opens the dialog only when this is at least 1.
    val remainingSlots = 3 - existingCount

    // The confirm button is enabled only when at least one id is selected, so onDone never
    // receives an empty list.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加管理员", color = textColor) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "最多可设置3个管理员（还可选择 $remainingSlots 个）",
                    color = dimColor, fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                for (m in candidates) {
                    // Reading the snapshot list here makes each row recompose when the selection
                    // changes.
                    val isSelected = selected.contains(m.id)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping a selected row always deselects it, and a new pick is
                                // added only while there is room; e.g. with 2 slots and 2 picks, a
                                // third tap shows the toast instead.
                                if (isSelected) {
                                    selected.remove(m.id)
                                } else if (selected.size < remainingSlots) {
                                    selected.add(m.id)
                                } else {
                                    Toast.makeText(context, "最多可设置3个管理员", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarImage(m.avatar, m.nickname, 36.dp, goldColor.copy(alpha = 0.25f), goldColor)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            m.nickname,
                            color = textColor, fontSize = 14.sp,
                            modifier = Modifier.weight(1f)
                        )
                        if (m.role == "admin") {
                            Text("管理员", color = Color(0xFF3B82F6), fontSize = 11.sp)
                            Spacer(Modifier.width(8.dp))
                        }
                        val inDarkTheme = isInDarkTheme()
                        // The check circle is green when selected; otherwise its fill is
                        // near-white in dark theme and near-black in light theme, with a dim
                        // border.
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) wxGreen
                                    else if (inDarkTheme) Color.White.copy(alpha = 0.9f)
                                    else Color.Black.copy(alpha = 0.9f)
                                )
                                .border(
                                    1.dp,
                                    if (isSelected) wxGreen else dimColor,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon passes null as its content description, so screen readers
                            // get no label for the check mark.
                            if (isSelected) Icon(
                                Icons.Filled.Check, null,
                                Modifier.size(13.dp), tint = Color.White
                            )
                        }
                    }
                }
                // This notice appears below the heading when the caller passes no candidates; the
                // confirm button then stays disabled.
                if (candidates.isEmpty()) {
                    Text("没有可添加的成员", color = dimColor, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(
                onClick = { onDone(selected.toList()) },
                enabled = selected.isNotEmpty()
            ) { Text("确定", color = if (selected.isNotEmpty()) goldColor else dimColor) }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) { Text("取消", color = dimColor) }
        }
    )
}

/*
 * Shows one friend's profile and lets the user send a message, start a voice or video call, edit
 * the remark and phone, block the friend or delete them. The screen starts from the passed Friend
 * and then replaces it with whatever loadFriendDetail returns. Every card, dialog and callback
 * reads that `detail` state, not the parameter. The overflow menu only sets flags. The three
 * AlertDialogs at the end render from those flags and run their ViewModel call in the screen's
 * coroutine scope. A shared isOperating flag disables the confirm buttons while a request is
 * running. A successful delete or block ends by calling onBack.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.wxGreen
import kotlinx.coroutines.launch

import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.LightBackgroundStart
import com.pelneza.app.ui.theme.WxDarkBg
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * The four color parameters default to the current MaterialTheme scheme, so a caller can override
 * card, text, dim and accent colors. The page background is not one of these and follows
 * isInDarkTheme instead.
 */
@Composable
fun FriendDetailScreen(
    viewModel: ChatViewModel,
    friend: com.pelneza.app.model.Friend,
    onBack: () -> Unit,
    onOpenPrivate: (com.pelneza.app.model.Friend) -> Unit,
    onCall: (com.pelneza.app.model.Friend, isVideo: Boolean) -> Unit = { _, _ -> },
    cardColor: Color = MaterialTheme.colorScheme.surface,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    dimColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    goldColor: Color = MaterialTheme.colorScheme.primary,
) {
    val isDark = isInDarkTheme()
    // The Scaffold's containerColor is transparent, so this color, painted on the inner Box, is
    // the only background behind the content.
    val bgColor = if (isDark) WxDarkBg else LightBackgroundStart
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The state is seeded from the argument so the header and cards render at once. After that it
    // changes only when the reload delivers a non-null result or a remark edit succeeds.
    var detail by remember { mutableStateOf(friend) }
    var isLoading by remember { mutableStateOf(true) }
    var showMenu by remember { mutableStateOf(false) }
    var showEditRemark by remember { mutableStateOf(false) }
    // These seeds matter only until the menu opens the edit dialog. That menu item copies fresh
    // values from detail into both fields each time.
    var remarkInput by remember { mutableStateOf(friend.remark ?: "") }
    var phoneInput by remember { mutableStateOf(friend.phone ?: "") }

    // 删除/拉黑确认弹窗
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showBlockConfirm by remember { mutableStateOf(false) }
    // One flag is shared by all three dialogs. While it is true, each confirm button is disabled
    // and the edit and delete/block dialogs ignore outside-tap dismissal.
    var isOperating by remember { mutableStateOf(false) }

    // 拉取最新详情
    LaunchedEffect(friend.id) {
        // The callback may receive null. In that case the seeded friend stays on screen, but
        // isLoading is still cleared. The effect is keyed on friend.id, so passing a different id
        // starts a new load.
        viewModel.loadFriendDetail(friend.id) { d -> d?.let { detail = it }; isLoading = false }
    }

    Scaffold(
        topBar = {
            WxTopBar(
                title = "好友资料",
                onBack = onBack,
                actions = {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Filled.MoreVert, "更多", tint = textColor)
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Copying from detail, not friend, means the fields show the last saved
                        // values. For example, after saving remark "A", reopening shows "A". Text
                        // typed into a cancelled edit is discarded.
                        DropdownMenuItem(
                            text = { Text("修改备注") },
                            onClick = {
                                showMenu = false
                                remarkInput = detail.remark ?: ""
                                phoneInput = detail.phone ?: ""
                                showEditRemark = true
                            }
                        )
                        // This item and the delete item only close the menu and raise a
                        // confirmation flag. No request is sent until the dialog's confirm button
                        // is pressed.
                        DropdownMenuItem(
                            text = { Text("拉黑", color = Color(0xFFFF7875)) },
                            onClick = { showMenu = false; showBlockConfirm = true }
                        )
                        DropdownMenuItem(
                            text = { Text("删除好友", color = Color(0xFFFF3B30)) },
                            onClick = { showMenu = false; showDeleteConfirm = true }
                        )
                    }
                }
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(bgColor)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))
                // The avatar uses goldColor at 25% alpha as its fill and full goldColor as its
                // foreground, so both follow the accent parameter.
                AvatarImage(
                    avatar = detail.avatar,
                    name = detail.displayName,
                    size = 88.dp,
                    bg = goldColor.copy(alpha = 0.25f),
                    fg = goldColor
                )
                Spacer(Modifier.height(12.dp))
                // Long display names are cut to one line with an ellipsis so the layout below does
                // not shift.
                Text(detail.displayName, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(24.dp))

                // 基本信息卡
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardColor)) {
                    // Null remark and phone are shown as the placeholder "未设置", and a null time is
                    // shown as a dash. These strings exist only in the UI and are never written
                    // back to detail.
                    DetailRow("账号", detail.username, textColor = textColor, dimColor = dimColor)
                    Divider(color = dimColor.copy(alpha = 0.15f))
                    DetailRow("备注", detail.remark ?: "未设置", textColor = textColor, dimColor = dimColor)
                    Divider(color = dimColor.copy(alpha = 0.15f))
                    DetailRow("电话", detail.phone ?: "未设置", textColor = textColor, dimColor = dimColor)
                    Divider(color = dimColor.copy(alpha = 0.15f))
                    DetailRow("好友时间", detail.time ?: "—", textColor = textColor, dimColor = dimColor)
                }

                Spacer(Modifier.height(24.dp))

                // 发送消息 → 跳转私聊
                Button(
                    onClick = { onOpenPrivate(detail) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = wxGreen)
                ) { Text("发送消息", color = Color.White, fontWeight = FontWeight.SemiBold) }

                Spacer(Modifier.height(12.dp))

                // The two CallEntry items each take weight(1f) inside this Row, so they split its
                // width evenly on either side of the divider.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardColor)) {
                    // Passes the reloaded detail, which carries the name the route's placeholder lacks.
                    CallEntry(Icons.Filled.Call, "语音通话", textColor, dimColor, OnVoiceCall(onCall, detail))
                    VerticalDivider(modifier = Modifier.height(64.dp), color = dimColor.copy(alpha = 0.2f))
                    // The video entry is built from the same onCall and detail as the voice entry.
                    // Only the wrapper type differs.
                    CallEntry(Icons.Filled.Videocam, "视频通话", textColor, dimColor, OnVideoCall(onCall, detail))
                }

            }
        }
    }

    // 修改备注弹窗（含手机号）
    if (showEditRemark) {
        // An outside tap or back press is ignored while a save is running, so the dialog cannot
        // vanish before the result returns.
        AlertDialog(
            onDismissRequest = { if (!isOperating) showEditRemark = false },
            title = { Text("修改备注", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(
                        value = remarkInput,
                        onValueChange = { remarkInput = it },
                        label = { Text("备注（昵称）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = phoneInput,
                        onValueChange = { phoneInput = it },
                        label = { Text("电话") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    isOperating = true
                    scope.launch {
                        // The ViewModel returns a Result. On success, the screen stores the
                        // (remark, phone) pair from that Result rather than the typed inputs, so
                        // the cards show what the ViewModel reported.
                        viewModel.updateFriendRemark(detail.id, remarkInput, phoneInput)
                            .onSuccess { (r, p) ->
                                detail = detail.copy(remark = r, phone = p)
                                // The dialog closes only on success. On failure it stays open with
                                // the typed text intact, and the button is re-enabled for another
                                // try.
                                isOperating = false
                                showEditRemark = false
                                Toast.makeText(context, "已更新", Toast.LENGTH_SHORT).show()
                            }
                            .onFailure { e ->
                                isOperating = false
                                // The failure message is appended to a fixed prefix, and a toast
                                // is the only error feedback.
                                Toast.makeText(context, "更新失败：${e.message}", Toast.LENGTH_SHORT).show()
                            }
                    }
                }, enabled = !isOperating) { Text("保存", color = wxGreen) }
            },
            dismissButton = {
                TextButton(onClick = { if (!isOperating) showEditRemark = false }) { Text("取消", color = dimColor) }
            }
        )
    }

    // 删除好友确认
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { if (!isOperating) showDeleteConfirm = false },
            title = { Text("删除好友") },
            text = { Text("确定删除好友「${detail.displayName}」吗？\n删除后将同时移除双方的聊天记录。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        isOperating = true
                        scope.launch {
                            // A successful delete clears the flags, shows a toast and then leaves
                            // the screen. Because of that, detail is never updated to reflect the
                            // removal.
                            viewModel.deleteFriend(detail.id)
                                .onSuccess {
                                    isOperating = false
                                    showDeleteConfirm = false
                                    Toast.makeText(context, "已删除好友", Toast.LENGTH_SHORT).show()
                                    // Navigation is the last step, after the toast is posted with
                                    // the still-valid context.
                                    onBack()
                                }
                                .onFailure { e ->
                                    isOperating = false
                                    Toast.makeText(context, "删除失败：${e.message}", Toast.LENGTH_SHORT).show()
                                }
                        }
                    },
                    enabled = !isOperating
                ) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消", color = dimColor) }
            }
        )
    }

    // 拉黑确认
    if (showBlockConfirm) {
        AlertDialog(
            onDismissRequest = { if (!isOperating) showBlockConfirm = false },
            title = { Text("拉黑好友") },
            text = { Text("拉黑「${detail.displayName}」后：\n· 对方无法再给你发消息\n· 自动解除好友关系\n确定拉黑吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        isOperating = true
                        scope.launch {
                            // Blocking follows the same Result pattern as delete: success clears
                            // the flags, toasts and navigates back, while failure keeps the dialog
                            // open and re-enables its button.
                            viewModel.blockFriend(detail.id)
                                .onSuccess {
                                    isOperating = false
                                    showBlockConfirm = false
                                    Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
                                    // The block dialog's text says blocking also removes the
                                    // friendship, so the screen leaves just as it does after a
                                    // delete.
                                    onBack()
                                }
                                .onFailure { e ->
                                    isOperating = false
                                    Toast.makeText(context, "拉黑失败：${e.message}", Toast.LENGTH_SHORT).show()
                                }
                        }
                    },
                    enabled = !isOperating
                ) { Text("拉黑", color = Color(0xFFFF7875)) }
            },
            dismissButton = {
                TextButton(onClick = { showBlockConfirm = false }) { Text("取消", color = dimColor) }
            }
        )
    }
}


/**
 * The label column has a fixed 72dp width, so values line up across rows. The value takes the
 * remaining width through weight(1f) and is cut to one line with an ellipsis, e.g. a long username
 * ends in "…" instead of wrapping.
 */
@Composable
private fun DetailRow(label: String, value: String, textColor: Color = MaterialTheme.colorScheme.onSurface, dimColor: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = dimColor, fontSize = 14.sp, modifier = Modifier.width(72.dp))
        Text(value, color = textColor, fontSize = 14.sp, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * Declared on RowScope so it can use weight(1f), which requires a Row parent. Each entry therefore
 * claims an equal share of the row.
 */
@Composable
private fun RowScope.CallEntry(
    icon: ImageVector,
    label: String,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    dimColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit
) {
    // clickable comes before padding in the modifier chain, so the click and ripple area includes
    // the 14dp vertical padding, not just the icon and label.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon tint is fixed to wxGreen for every entry, and the label doubles as its content
        // description for accessibility.
        Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = wxGreen)
        Spacer(Modifier.height(4.dp))
        // The label uses the dim color at 12sp, smaller than the DetailRow text.
        Text(label, color = dimColor, fontSize = 12.sp)
    }
}

/*
 * Hosts the main tabbed screen: a top bar titled by the selected tab, a content area and a bottom
 * navigation bar, all driven by a tab index kept with rememberSaveable. Tab 0 shows the
 * conversation list from the ChatViewModel, tab 1 the contacts screen, and any other index the
 * personal tab. The Discover item never changes the tab and calls onOpenDiscover instead.
 * ConversationList shows pinned conversations first and opens a long-press dialog whose actions go
 * to removeConversationLocal or vm.deleteConversation. MeTab reads the signed-in user's name,
 * avatar and role from AuthManager.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Conversation
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxSettingsGroup
import com.pelneza.app.ui.components.WxSettingsRow
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCard
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.app.viewmodel.DeleteConversationIgnore
import com.pelneza.app.viewmodel.removeConversationLocal
import kotlinx.coroutines.launch

/** 主页：聊天（会话列表）、通讯录、发现、我。 */
@Composable
fun MainScreen(
    vm: ChatViewModel,
    onOpenGroup: (Int) -> Unit,
    onCreateGroup: () -> Unit,
    onAddGroup: () -> Unit,
    onScan: () -> Unit,
    onAddFriend: () -> Unit,
    onOpenFriendReq: () -> Unit,
    onOpenDiscover: () -> Unit,
    onOpenShake: () -> Unit,
    onOpenFriendDetail: (Int) -> Unit,
    onOpenMoments: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenSystemMsgs: () -> Unit,
    onOpenChatSettings: () -> Unit,
    onOpenStarred: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bottom bar can only set tab to 0, 1 or 3, because index 2 opens a separate page.
    // rememberSaveable keeps the value when the activity is recreated.
    var tab by rememberSaveable { mutableStateOf(0) }
    // This counter is incremented by tapping Contacts while it is already selected, and it is
    // passed to ContactsScreen as scrollToTopTick.
    var contactsTick by remember { mutableStateOf(0) }
    var showPlus by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs once each time MainScreen enters composition, not on
    // every tab switch.
    LaunchedEffect(Unit) { vm.refreshConversations() }

    Column(modifier.fillMaxSize().background(wxBg())) {
        // tab indexes this four-entry list directly, so it must stay within 0..3.
        WxTopBar(title = listOf("聊天", "通讯录", "发现", "我")[tab]) {
            // The plus menu is offered only on the Chats and Contacts tabs (tab 0 or 1).
            if (tab <= 1) Box {
                IconButton(onClick = { showPlus = true }) { Icon(Icons.Default.Add, "更多", tint = wxTextPrimary()) }
                DropdownMenu(expanded = showPlus, onDismissRequest = { showPlus = false }) {
                    // Each label is paired with its callback. The item first sets showPlus to
                    // false and then runs the callback.
                    listOf("发起群聊" to onCreateGroup, "群聊" to onAddGroup, "添加朋友" to onAddFriend,
                        "扫一扫" to onScan, "摇一摇" to onOpenShake).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { showPlus = false; action() })
                    }
                }
            }
        }
        // weight(1f) gives the content all the height left between the top bar and the navigation
        // bar.
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> ConversationList(vm, onOpenGroup)
                // The contacts callback receives a contact and forwards only its id to
                // onOpenFriendDetail.
                1 -> ContactsScreen(vm, onOpenFriendReq, onAddGroup, { onOpenFriendDetail(it.id) }, scrollToTopTick = contactsTick)
                else -> MeTab(onOpenProfile, onOpenMoments, onOpenSystemMsgs, onOpenAdmin, onOpenChatSettings)
            }
        }
        NavigationBar(containerColor = wxCard()) {
            listOf("聊天" to Icons.Default.Chat, "通讯录" to Icons.Default.Contacts, "发现" to Icons.Default.Explore,
                "我" to Icons.Default.AccountCircle).forEachIndexed { i, (label, icon) ->
                NavigationBarItem(
                    selected = tab == i,
                    onClick = {
                        // 发现为独立页面；再次点通讯录回到列表顶部
                        when {
                            // For example, on tab 1 tapping index 1 only increments contactsTick,
                            // on tab 0 tapping index 1 sets tab to 1, and tapping index 2 from any
                            // tab leaves tab unchanged.
                            i == 2 -> onOpenDiscover()
                            i == 1 && tab == 1 -> contactsTick++
                            else -> tab = i
                        }
                    },
                    icon = { Icon(icon, label) },
                    label = { Text(label) },
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationList(vm: ChatViewModel, onOpenGroup: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    var menuTarget by remember { mutableStateOf<Conversation?>(null) }
    // sortedByDescending on a Boolean puts pinned (true) entries first. The sort is stable, so
    // order inside the pinned and unpinned groups follows vm.conversations. The list is sorted
    // again on every recomposition.
    val list = vm.conversations.sortedByDescending { it.pinned }
    // When the list is empty the placeholder is drawn, and the LazyColumn below is still composed
    // with no rows as a sibling in the same parent box.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无会话", color = wxTextSecondary(), fontSize = 14.sp)
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keying by conversation id keeps each row's state with its conversation when pinning
        // reorders the list. LazyColumn requires these ids to be unique.
        items(list, key = { it.id }) { conv ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (conv.pinned) wxBg() else wxCard())
                    .combinedClickable(onClick = { onOpenGroup(conv.id) }, onLongClick = { menuTarget = conv })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarImage(conv.avatar, conv.name, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(conv.name, color = wxTextPrimary(), fontSize = 16.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Takes the five characters after the first eleven. For a timestamp shaped
                        // like "YYYY-MM-DD HH:MM:SS" this yields "HH:MM". A shorter string yields
                        // whatever remains, possibly nothing.
                        Text(conv.lastTime.drop(11).take(5), color = wxTextSecondary(), fontSize = 11.sp)
                    }
                    // No preview line is drawn when lastMsg is null. Group conversations prefix
                    // the preview with the sender's name, and private ones show the preview alone.
                    conv.lastMsg?.let { last ->
                        val preview = groupPreview(last, conv.id)
                        Text(if (conv.isPrivate) preview else "${last.senderName}: $preview", color = wxTextSecondary(),
                            fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (conv.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.background(wxRed, CircleShape).padding(horizontal = 6.dp, vertical = 1.dp)) {
                        // The badge text is capped: 42 shows "42", and 150 shows "99+".
                        Text(if (conv.unread > 99) "99+" else "${conv.unread}", color = Color.White, fontSize = 11.sp)
                    }
                }
            }
            // The 76.dp start inset equals the 16.dp row padding plus the 48.dp avatar plus the
            // 12.dp spacer, so the divider lines up under the text column.
            HorizontalDivider(Modifier.padding(start = 76.dp), color = wxDivider())
        }
    }
    // The dialog targets whichever conversation was long-pressed. Every way out of it, including
    // both actions, sets menuTarget to null before doing anything else.
    menuTarget?.let { conv ->
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            title = { Text(conv.name) },
            text = {
                Column {
                    Text("删除聊天", fontSize = 15.sp, color = wxTextPrimary(), modifier = Modifier.fillMaxWidth().clickable {
                        menuTarget = null
                        // Without a token the dialog still closes, but no removal is launched.
                        val t = vm.token ?: return@clickable
                        // This runs in the coroutine scope remembered for this list, which is
                        // cancelled when the list leaves composition.
                        scope.launch { removeConversationLocal(t, conv, vm) }
                    }.padding(vertical = 12.dp))
                    // The label depends on the conversation type, but both labels call the same
                    // deleteConversation with DeleteConversationIgnore.
                    Text(if (conv.isPrivate) "删除好友" else "退出群聊", fontSize = 15.sp, color = wxRed,
                        modifier = Modifier.fillMaxWidth().clickable {
                            menuTarget = null
                            vm.deleteConversation(conv, DeleteConversationIgnore)
                        }.padding(vertical = 12.dp))
                }
            },
            confirmButton = { TextButton(onClick = { menuTarget = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun MeTab(
    onOpenProfile: () -> Unit,
    onOpenMoments: () -> Unit,
    onOpenSystemMsgs: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenChatSettings: () -> Unit,
) {
    // The display name falls back from nickname to username to a dash.
    val name = AuthManager.nickname ?: AuthManager.username ?: "-"
    Column(Modifier.fillMaxSize()) {
        WxSettingsGroup(modifier = Modifier.padding(top = 8.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = OpenProfileAction(onOpenProfile)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarImage(AuthManager.avatar, name, 56.dp)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(name, fontSize = 17.sp, color = wxTextPrimary(), fontWeight = FontWeight.Medium)
                    // The account line shows the username alone and falls back to a dash
                    // separately from the display name.
                    Text("账号：${AuthManager.username ?: "-"}", fontSize = 13.sp, color = wxTextSecondary())
                }
            }
        }
        WxSettingsGroup(modifier = Modifier.padding(top = 8.dp)) {
            WxSettingsRow("朋友圈", showArrow = true, onClick = onOpenMoments)
            WxSettingsRow("系统消息", showArrow = true, onClick = onOpenSystemMsgs)
            // The admin row appears only when userRole equals "admin" exactly; the comparison is
            // case-sensitive.
            if (AuthManager.userRole == "admin") WxSettingsRow("管理员通道", showArrow = true, onClick = onOpenAdmin)
            WxSettingsRow("设置", showArrow = true, showDivider = false, onClick = onOpenChatSettings)
        }
    }
}

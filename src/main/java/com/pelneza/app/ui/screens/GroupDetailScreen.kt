/*
 * Renders a group's info page: a member grid, editable name, announcement, remark and nickname
 * rows, switches for mute, pin and save, and dialogs for search, background, clearing, leaving,
 * inviting and managing members. Server state arrives through the local load(), which fills
 * groupInfo and mySettings from the "group" and "me" objects of the settings response, while the
 * member list comes from the view model. Each text dialog saves through submit, which runs the
 * edit, shows a toast on failure and then reloads both settings and members. isOwner and isAdmin
 * are recomputed on every recomposition and decide which rows, buttons and dialog texts appear.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.ChatMember
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxSettingsRow
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.app.viewmodel.renameGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 群聊信息：成员、群名/公告/备注/群昵称、查找记录、免打扰/置顶/保存、背景、清空、群管理、退出。 */
@Composable
fun GroupDetailScreen(
    vm: ChatViewModel,
    groupId: Int,
    groupName: String,
    onBack: () -> Unit,
    onManage: () -> Unit,
    onJoinRequests: () -> Unit,
) {
    // Coroutines started by load, submit and the member dialog live in this composition scope and
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val textColor = wxTextPrimary()
    val dimColor = wxTextSecondary()
    val goldColor = wxGreen
    val dangerColor = wxRed
    // Stays null until the first load succeeds; the title and join-request row fall back or hide
    // while it is null.
    val groupInfo = remember { mutableStateOf<GroupInfoData?>(null) }
    val mySettings = remember { mutableStateOf<MyGroupSettings?>(null) }
    // Seeded from the navigation argument so the name row has text before the server answers; load
    // overwrites it with the server name.
    val displayName = remember { mutableStateOf(groupName) }
    // Copied from the view model once, at first composition; later changes to vm.showGroupNickname
    // do not reset this local copy.
    val showNicknameOn = remember { mutableStateOf(vm.showGroupNickname.value) }
    val showRenameDialog = remember { mutableStateOf(false) }
    val showAnnouncementDialog = remember { mutableStateOf(false) }
    val showRemarkDialog = remember { mutableStateOf(false) }
    val showNicknameDialog = remember { mutableStateOf(false) }
    val showSearchDialog = remember { mutableStateOf(false) }
    val showBgDialog = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    val showInviteDialog = remember { mutableStateOf(false) }
    val showRemoveDialog = remember { mutableStateOf(false) }
    val members = vm.members
    val myId = AuthManager.chatUserId
    val ownerId = vm.groupOwnerId
    // Owner status picks the leave dialog's text and button and is the only thing that shows the
    // admin toggle in the member dialog.
    val isOwner = ownerId == myId
    // The owner counts as admin even without an "admin" role; anyone else qualifies only through
    // their own entry in members, so before members load a non-owner is not treated as admin.
    val isAdmin = isOwner || members.any { it.id == myId && it.role == "admin" }

    // Returns the launched Job; it exits quietly when there is no token or no "data" object, and
    // any exception is swallowed, so a failed fetch leaves the previous values in place.
    fun load() = scope.launch {
        try {
            val data = ChatApiClient.getGroupSettings(AuthManager.chatToken ?: return@launch, groupId).optJSONObject("data") ?: return@launch
            // The isNull check keeps a JSON null bg_color as Kotlin null instead of a string, and
            // a blank invite_mode falls back to "all".
            data.optJSONObject("group")?.let { g ->
                groupInfo.value = GroupInfoData(groupId, g.optString("name"), g.optString("announcement"), g.optInt("owner_id"),
                    g.optInt("member_count"), g.optString("bg_color").takeIf { !g.isNull("bg_color") }, g.optString("invite_mode").ifBlank { "all" })
                displayName.value = g.optString("name")
            }
            // "me" carries the caller's own settings in this group: owner flag, nickname, remark
            // and the saved, muted and pinned switches.
            data.optJSONObject("me")?.let { me ->
                mySettings.value = MyGroupSettings(me.optBoolean("is_owner"), me.optString("nickname"), me.optString("remark"),
                    me.optBoolean("saved"), me.optBoolean("muted"), me.optBoolean("pinned"))
            }
        } catch (_: Exception) {}
    }

    /** 提交一项修改，失败时提示；之后重读设置与成员。 */
    fun submit(block: suspend (String) -> Unit): (String) -> Unit = { text ->
        scope.launch {
            try { block(text) } catch (e: Exception) { Toast.makeText(ctx, "操作失败：${e.message}", Toast.LENGTH_SHORT).show() }
            // Runs after the try whether or not block threw, so even after a failed edit the page
            // resyncs with the server.
            load(); vm.loadMembers(groupId)
        }
    }

    // Members and friends load once per groupId; the friend list feeds the invite dialog.
    LaunchedEffect(groupId) { vm.loadMembers(groupId); vm.refreshFriends() }
    // The title's member count comes with the group's settings, so they reload as members join or leave.
    LaunchedEffect(groupId, members.size) { load() }

    Column(Modifier.fillMaxSize().background(wxBg())) {
        // Prefers the server's member_count and falls back to the local list size before load
        // finishes, e.g. 5 loaded members give "聊天信息(5)".
        WxTopBar("聊天信息(${groupInfo.value?.memberCount ?: members.size})", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            // The row helpers return content lambdas that are invoked here, the ones taking this
            // with the item scope.
            item { MembersItemContent(ownerId, members, isAdmin, groupInfo, textColor, goldColor, showInviteDialog, dimColor, showRemoveDialog, dangerColor)(this) }
            item { DimDividerItem(dimColor)() }
            item { GroupNameRowItem(displayName, isAdmin, vm, showRenameDialog)() }
            item { GroupAnnouncementRowItem(groupInfo, isAdmin, vm, showAnnouncementDialog)() }
            item { RemarkRowItem(mySettings, showRemarkDialog)() }
            item { GroupManageItemContent(isAdmin, onManage)(this) }
            // Shown only to admins whose group uses invite mode "approval"; while groupInfo is
            // still null the row stays hidden.
            if (isAdmin && groupInfo.value?.inviteMode == "approval") item { SettingsRow("进群申请", "", true, onJoinRequests) }
            item { DimDividerItem(dimColor)() }
            item { SearchRecordRowItem(showSearchDialog)() }
            item { DimDividerItem(dimColor)() }
            item { MuteRowItem(mySettings, scope, groupId)() }
            item { PinnedSwitchItem(mySettings, scope, groupId) }
            item { SavedSwitchItem(mySettings, scope, groupId) }
            item { DimDividerItem(dimColor)() }
            item { NicknameRowContent(mySettings, showNicknameDialog)(this) }
            item { ShowNicknameRowContent(showNicknameOn, vm)(this) }
            item { DimDividerItem(dimColor)() }
            item { BgRowContent(showBgDialog)(this) }
            item { ClearRowContent(showClearConfirm)(this) }
            item { LeaveRowContent(showLeaveConfirm)(this) }
        }
    }

    // A missing token is passed on as an empty string rather than skipping the call; each dialog
    // opens with the current value as its starting text.
    if (showRenameDialog.value) TextInputDialog("修改群聊名称", displayName.value,
        submit { s -> renameGroup(AuthManager.chatToken ?: "", groupId, s, vm) }) { showRenameDialog.value = false }
    if (showAnnouncementDialog.value) TextInputDialog("群公告", groupInfo.value?.announcement.orEmpty(),
        submit { s -> ChatApiClient.updateGroupAnnouncement(AuthManager.chatToken ?: "", groupId, s) }) { showAnnouncementDialog.value = false }
    if (showRemarkDialog.value) TextInputDialog("备注", mySettings.value?.remark.orEmpty(),
        submit { s -> ChatApiClient.updateGroupSettings(AuthManager.chatToken ?: "", groupId, JSONObject().put("remark", s)) }) { showRemarkDialog.value = false }
    if (showNicknameDialog.value) TextInputDialog("我在群里的昵称", mySettings.value?.nicknameInGroup.orEmpty(),
        submit { s -> ChatApiClient.setGroupNickname(AuthManager.chatToken ?: "", groupId, s) }, DismissNicknameDialogAction(showNicknameDialog))
    // false selects the group-chat style, a plain text search button.
    if (showSearchDialog.value) ChatSearchDialog(groupId, showSearchDialog, goldColor, dimColor, textColor, false)
    // The page scope is passed in so a save started from the dialog outlives it.
    if (showBgDialog.value) ChatBgDialog(vm, groupId, scope, showBgDialog, goldColor, dimColor)
    // Confirming hands the clear to ClearConversationAction with the same flag, so the dialog can
    // close after it.
    if (showClearConfirm.value) AlertDialog(
        onDismissRequest = DismissClearConfirm(showClearConfirm),
        text = { Text("确定清空本群的聊天记录？", color = textColor) },
        confirmButton = { TextButton(ClearConversationAction(vm, groupId, showClearConfirm)) { Text("清空", color = dangerColor) } },
        dismissButton = { TextButton(DismissClearConfirm(showClearConfirm)) { CancelButtonLabel(dimColor) } },
    )
    // An owner cannot leave from here: the confirm button closes the dialog and opens group
    // management instead, while other members get a leave action that also receives onBack.
    if (showLeaveConfirm.value) AlertDialog(
        onDismissRequest = DismissLeaveConfirmAction(showLeaveConfirm),
        text = { Text(if (isOwner) "你是群主，需先转让群主后才能退出" else "退出后不会再收到此群聊的消息", color = textColor) },
        confirmButton = {
            if (isOwner) TextButton({ showLeaveConfirm.value = false; onManage() }) { LeaveGoldTextLabel(goldColor)(this) }
            else TextButton(LeaveConfirmAction(vm, groupId, showLeaveConfirm, onBack)) { Text("退出", color = dangerColor) }
        },
        dismissButton = { TextButton(DismissLeaveConfirmAction(showLeaveConfirm)) { CancelDimTextLabel(dimColor)(this) } },
    )
    if (showInviteDialog.value) {
        // Remembered inside the if block, so the selection is dropped when the dialog closes and a
        // reopened dialog starts empty.
        val selected = remember { mutableStateListOf<Int>() }
        AlertDialog(
            onDismissRequest = { showInviteDialog.value = false },
            title = { Text("邀请好友", color = textColor) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp),
                    content = InviteFriendItems(vm.friends, members.map { it.id }.toSet(), selected, goldColor, textColor))
            },
            confirmButton = {
                TextButton(ConfirmInviteAction({ ids ->
                    showInviteDialog.value = false
                    // An empty selection just closes the dialog with no network call.
                    if (ids.isNotEmpty()) vm.inviteMembers(groupId, ids)
                }, selected)) { ConfirmButtonLabel(goldColor) }
            },
            dismissButton = { TextButton({ showInviteDialog.value = false }) { CancelButtonLabel(dimColor) } },
        )
    }
    if (showRemoveDialog.value) {
        // Counted over all members, including the caller and owner who are filtered out of the
        // list below, and handed to ToggleAdminAction.
        val adminCount = members.count { it.role == "admin" }
        AlertDialog(
            onDismissRequest = DismissMembersDialog(showRemoveDialog),
            title = { Text("管理成员", color = textColor) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // The caller and the owner are left out, so neither can be removed or toggled
                    // here; keying by id keeps row state attached to the right member as the list
                    // changes.
                    items(members.filter { it.id != myId && it.id != ownerId }, key = { it.id }) { m ->
                        val isAdminMember = m.role == "admin"
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            AvatarImage(m.avatar, m.nickname, 32.dp)
                            Text(m.nickname, Modifier.weight(1f).padding(horizontal = 8.dp), color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Only the owner sees the admin toggle; the change runs in the page
                            // scope through setGroupAdminAndReport.
                            if (isOwner) TextButton(ToggleAdminAction(isAdminMember, adminCount, ctx, { uid, on ->
                                scope.launch { setGroupAdminAndReport(groupId, uid, on, vm) }
                            }, m)) { AdminToggleLabel(isAdminMember, dimColor) }
                            // The owner may remove anyone listed, an admin only non-admins; the
                            // kick fires at once with no confirmation.
                            if (isOwner || !isAdminMember) TextButton({ vm.kickMember(groupId, m.id) }) { Text("移出", color = dangerColor, fontSize = 12.sp) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(DismissMembersDialog(showRemoveDialog)) { CloseButtonLabel(dimColor) } },
        )
    }
}

/** 成员头像格：群主、管理员在前，其余按入群时间；末尾是邀请「+」，管理员另有移出「−」。 */
@Composable
internal fun MemberChips(
    ownerId: Int, members: List<ChatMember>, isAdmin: Boolean, groupInfo: MutableState<GroupInfoData?>,
    textColor: Color, goldColor: Color, showInviteDialog: MutableState<Boolean>, dimColor: Color,
    showRemoveDialog: MutableState<Boolean>, dangerColor: Color,
) {
    // sortedWith returns a new list, so the view model's member order is left untouched.
    for (m in members.sortedWith(JoinedAtThenComparator(AdminFirstComparator(OwnerFirstComparator(ownerId))))) {
        Column(Modifier.width(64.dp).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarImage(m.avatar, m.nickname, 48.dp)
            // The owner's name is drawn in goldColor, which is wxGreen.
            Text(m.nickname, color = if (m.id == ownerId) goldColor else textColor, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Every viewer gets the invite chip; only admins also get the remove chip.
    MemberChipButton("+", dimColor, ShowInviteDialogAction(showInviteDialog))
    if (isAdmin) MemberChipButton("−", dangerColor, ShowRemoveDialogAction(showRemoveDialog))
}

@Composable
private fun MemberChipButton(label: String, color: Color, onClick: () -> Unit) {
    // Clipping before clickable bounds the ripple to the rounded shape the border also uses.
    Box(Modifier.padding(8.dp).size(48.dp).clip(RoundedCornerShape(6.dp)).border(1.dp, color, RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { Text(label, color = color, fontSize = 24.sp) }
}

/** 设置项：标题、右侧灰色取值与箭头。 */
@Composable
fun SettingsRow(title: String, value: String, showArrow: Boolean, onClick: () -> Unit) {
    // An empty value passes null as trailing, so no text is shown; longer values are capped at
    // 180dp and ellipsized.
    WxSettingsRow(title, showArrow = showArrow, onClick = onClick, trailing = if (value.isEmpty()) null else {
        { Text(value, Modifier.widthIn(max = 180.dp), color = wxTextSecondary(), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    })
}

/** 开关设置项，description 非空时显示在标题下。 */
@Composable
fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, description: String = "") {
    // An empty description becomes a null subtitle, so no second line is drawn.
    WxSettingsRow(title, subtitle = description.ifEmpty { null }, trailing = {
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = wxGreen))
    })
}

/** 先改本地开关，再把 key 写到服务端并刷新会话列表（置顶顺序）；写入失败时开关拨回。 */
internal fun CoroutineScope.updateMySetting(groupId: Int, mySettings: MutableState<MyGroupSettings?>, key: String, value: Boolean) {
    // With no settings loaded yet, a default MyGroupSettings() is used as the base.
    val s = mySettings.value ?: MyGroupSettings()
    // Any key other than "muted" or "pinned" updates saved.
    val next = when (key) {
        "muted" -> s.copy(muted = value)
        "pinned" -> s.copy(pinned = value)
        else -> s.copy(saved = value)
    }
    // The switch flips at once, before the server write completes.
    mySettings.value = next
    // Rolls back only when the write reports false and nothing replaced next meanwhile, e.g.
    // toggling pinned on and then off quickly means a failed first write does not undo the second;
    // it uses ChatViewModel.instance rather than a passed view model.
    launch { if (!UpdateGroupSettingsAndRefresh(groupId, JSONObject().put(key, value), ChatViewModel.instance)() && mySettings.value == next) mySettings.value = s }
}

@Composable
internal fun TextInputDialog(title: String, initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so initial is read only when the dialog first appears; later changes to
    // it do not reset the field.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = wxTextPrimary()) },
        text = { OutlinedTextField(text.value, TextInputChange(text), singleLine = true) },
        confirmButton = { TextButton(TextInputSave(onSave, onDismiss, text)) { ConfirmButtonLabel(wxGreen) } },
        dismissButton = { TextButton(onDismiss) { CancelButtonLabel(wxTextSecondary()) } },
    )
}

/** 查找聊天记录；服务端读不到密文，只按发送者与明文匹配。私聊用绿色实心「搜索」按钮。 */
@Composable
internal fun ChatSearchDialog(groupId: Int, showSearchDialog: MutableState<Boolean>, goldColor: Color, dimColor: Color, textColor: Color, privateChat: Boolean) {
    // The search runs in the dialog's own scope and stops when the dialog closes.
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(listOf<ChatMessage>()) }
    val searched = remember { mutableStateOf(false) }
    val search = StartGroupMessageSearch(scope, groupId, keyword, AuthManager.chatUserId, results, searched)
    AlertDialog(
        onDismissRequest = HideSearchDialog(showSearchDialog),
        title = {
            OutlinedTextField(keyword.value, UpdateSearchKeyword(keyword), singleLine = true, placeholder = { SearchHintLabel(dimColor)() })
        },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Each hit is decrypted with the group id, and the raw content is shown whenever
                // decrypt returns null.
                items(results.value.map { SearchResultItem(it.id, it.senderName, ChatCrypto.decrypt(it.content, groupId) ?: it.content, it.time) }, key = { it.id }) { r ->
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text("${r.senderName}  ${r.time}", color = dimColor, fontSize = 12.sp)
                        Text(r.content, color = textColor, fontSize = 14.sp)
                    }
                }
                // The empty-state text appears only after a search has run, so the list is blank
                // before the first search.
                if (searched.value && results.value.isEmpty()) item { Text("没有找到相关记录", color = dimColor) }
            }
        },
        confirmButton = {
            if (privateChat) Button(search, colors = ButtonDefaults.buttonColors(containerColor = goldColor), content = PrivateChatInfoScreenComposables.searchLabel)
            else TextButton(search) { SearchLabel(goldColor).run { invoke() } }
        },
        dismissButton = { TextButton(HideSearchDialog(showSearchDialog)) { CloseButtonLabel(dimColor) } },
    )
}

/**
 * Preset background choices as hex strings, shown as swatches in ChatBgDialog.
 */
internal val chatBgPalette = listOf("#FFFFFF", "#F5F0E8", "#E8F0F5", "#E8F5E9", "#FFF3E0", "#FCE4EC", "#EDE7F6", "#E0F2F1", "#FFF8E1", "#F9FBE7")

/** 背景色选择；scope 须是页面的，弹窗关闭后保存仍继续。 */
@Composable
internal fun ChatBgDialog(vm: ChatViewModel, groupId: Int, scope: CoroutineScope, showBgDialog: MutableState<Boolean>, goldColor: Color, dimColor: Color) {
    // Starts from the conversation's stored bgColor, or "" when there is no conversation or
    // colour.
    val selColor = remember { mutableStateOf(vm.conversations.find { it.id == groupId }?.bgColor ?: "") }
    // The dismiss button resets the background rather than cancelling; tapping outside only hides
    // the dialog.
    AlertDialog(
        onDismissRequest = HideBgColorDialog(showBgDialog),
        title = { Text("设置当前聊天背景", color = wxTextPrimary()) },
        text = { FlowRow { PaletteSwatches(chatBgPalette, selColor) } },
        confirmButton = { TextButton(ConfirmBgColorAction(scope, selColor, groupId, vm, showBgDialog)) { ConfirmButtonLabel(goldColor) } },
        dismissButton = { TextButton(ChatClearBgAction(vm, groupId, showBgDialog)) { ResetBackgroundLabel(dimColor) } },
    )
}

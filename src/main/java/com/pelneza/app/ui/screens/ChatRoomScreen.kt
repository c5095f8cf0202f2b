/*
 * Renders one chat room, either a group or a private conversation, and connects it to the shared
 * ChatViewModel, which owns the messages, connection, members and background colour. Entering a
 * room (the groupId effect) resets voice playback, ensures the socket, loads members or private
 * settings, and opens the conversation when the view model holds another one. Messages, group
 * notices and join-request notices are merged into one time-sorted list. Scroll effects around
 * that list handle loading older history, keeping the visible row in place and jumping to the
 * bottom on new messages. Dialogs for search, clearing, background, members, location and group
 * calls are driven by local flags.
 */
package com.pelneza.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.model.Conversation
import com.pelneza.app.network.ChatApi
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.lightBackgroundStart
import com.pelneza.app.ui.theme.lightGoldPrimary
import com.pelneza.app.ui.theme.lightTextPrimary
import com.pelneza.app.ui.theme.lightTextSecondary
import com.pelneza.app.ui.theme.wxCardSolid
import com.pelneza.app.ui.theme.wxChatBgDark
import com.pelneza.app.ui.theme.wxChipBg
import com.pelneza.app.ui.theme.wxDarkDivider
import com.pelneza.app.ui.theme.wxDarkTextPrimary
import com.pelneza.app.ui.theme.wxDarkTextSecondary
import com.pelneza.app.ui.theme.wxDarkTopBar
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.ui.theme.wxTrack
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the room for groupId; isPrivate switches the title, the info menu target, the read receipt
 * and how the room is opened. onCall runs only after a private audio or video call has been
 * started. onOpenGame receives (game id, room id).
 */
@Composable
fun ChatRoomScreen(
    viewModel: ChatViewModel,
    groupId: Int,
    isPrivate: Boolean = false,
    onBack: () -> Unit,
    onCall: () -> Unit = {},
    onOpenInfo: () -> Unit = {},
    onOpenPrivateInfo: () -> Unit = {},
    onOpenJoinRequests: () -> Unit = {},
    onOpenGame: (String, Int) -> Unit = { _, _ -> }
) {
    val night = isInDarkTheme()
    val ctx = LocalContext.current

    // Hides the keyboard and drops viewed private messages before navigating back. The dispose
    // effect below tells the view model the room was left.
    fun leaveChat() = leaveChat(viewModel, onBack, ctx)

    // Runs whenever the view model's clearReturnHome flag changes. The flag is reset before
    // leaving, so one request leads to exactly one leaveChat.
    LaunchedEffect(viewModel.clearReturnHome) {
        if (viewModel.clearReturnHome) {
            viewModel.clearReturnHome = false
            leaveChat()
        }
    }
    val chatBg = if (night) wxChatBgDark else lightBackgroundStart
    val pageText = if (night) wxDarkTextPrimary else lightTextPrimary
    val secText = if (night) wxDarkTextSecondary else lightTextSecondary
    val btnColor = if (night) wxGreen else lightGoldPrimary
    // Read straight from the view model on each recomposition, so the title, the list and the
    // status line follow its state without local copies.
    val group = viewModel.currentGroup
    val messages = viewModel.messages
    val connected = viewModel.connected
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var showMembers by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var privateMuted by remember { mutableStateOf(false) }
    var privatePinned by remember { mutableStateOf(false) }
    var showBgPicker by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }

    // 群通话：语音/视频、发起方式与选人
    var showGroupCallPicker by remember { mutableStateOf(false) }
    // Set to "free" or "invite" by the group call menu and passed unchanged to startGroupCall.
    var groupCallInviteMode by remember { mutableStateOf("") }
    var showMemberPick by remember { mutableStateOf(false) }
    // Ids of members picked for a group call. It is replaced with a new set on each change, never
    // mutated, so the assignment triggers recomposition.
    var pickedIds by remember { mutableStateOf<Set<Int>>(mutableSetOf()) }
    // Not reset when the menu reopens, so the last voice/video choice carries over.
    var groupCallVideo by remember { mutableStateOf(false) }
    val pinned = viewModel.conversations.find { it.id == groupId }?.pinned ?: false
    // Keyed on groupId, so switching rooms drops the old read mark. It holds the id of my message
    // the peer is known to have read, or 0.
    val peerReadUpTo = remember(groupId) { mutableIntStateOf(0) }
    val myLastMsgId = messages.lastOrNull { it.senderId == AuthManager.chatUserId && it.type != "call_record" && !it.recalled }?.id ?: 0
    // 私信：轮询对方是否已读自己最后一条消息
    LaunchedEffect(isPrivate, groupId, myLastMsgId) {
        // Only private rooms with a sent message are polled. A new myLastMsgId cancels this run
        // and starts a fresh one.
        if (!isPrivate || myLastMsgId <= 0) return@LaunchedEffect
        // At most 14 queries, with a 2.5 s wait after each miss, so the poll gives up after about
        // 35 s of waiting. If it gives up, peerReadUpTo stays at its older value.
        repeat(14) {
            val readCount = viewModel.queryReadCount(myLastMsgId)
            // The first positive count marks this message as read and stops the loop early.
            if (readCount > 0) { peerReadUpTo.intValue = myLastMsgId; return@LaunchedEffect }
            delay(2500)
        }
    }
    // Leaves the room whenever this screen leaves composition, including back navigation that
    // bypasses leaveChat.
    DisposableEffect(Unit) { LeaveChatOnDispose(viewModel, ctx) }
    // Runs once per groupId. It resets played voices, makes sure the socket is up, and loads
    // either the member list (group) or the mute and pin settings (private).
    LaunchedEffect(groupId) {
        viewModel.resetPlayedVoices()
        viewModel.ensureWsConnected()
        // The private settings fetch runs on the screen's own scope, so the effect goes on to open
        // the conversation without waiting for the network call.
        if (!isPrivate) viewModel.loadMembers(groupId) else scope.launch {
            val settings = ChatApi.getPrivateSettings(groupId)
            privateMuted = settings.muted
            privatePinned = settings.pinned
        }
        // Opens the conversation only when the view model holds another group. Coming back to the
        // same room keeps its loaded messages.
        if (viewModel.currentGroup?.id != groupId) {
            val conv = viewModel.conversations.find { it.id == groupId }
            if (conv != null) {
                viewModel.openConversation(conv)
            } else {
                val fallback = viewModel.conversations.find { it.id == groupId }
                val g = viewModel.groups.find { it.id == groupId }
                // With no matching conversation, a minimal Conversation is built. It takes its
                // name and member count from the joined group when one matches, or else an empty
                // name and a count of 0.
                viewModel.openConversation(
                    Conversation(
                        groupId,
                        g?.name ?: fallback?.name ?: "",
                        isPrivate, fallback?.peerUserId ?: 0,
                        memberCount = g?.memberCount ?: fallback?.memberCount ?: 0
                    )
                )
            }
        }
    }
    // 最后一条消息变化时滚到底；首次加载完成后直接跳到底。顶部插入的历史两者都不动，由下方保持位置
    LaunchedEffect(messages.lastOrNull()?.id) {
        // Keyed on the last message's id, so appending a message animates to the bottom. History
        // added at the top keeps the same last id and does not trigger it.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    // Marks that the first jump to the bottom has happened for this room. The snap then runs only
    // once per groupId, even though messagesLoading toggles again on later page loads.
    var landed by remember(groupId) { mutableStateOf(false) }
    LaunchedEffect(viewModel.messagesLoading) {
        // Once loading ends with messages present, jumps instantly, without animation, to the last
        // item.
        if (!viewModel.messagesLoading && messages.isNotEmpty() && !landed) { listState.scrollToItem(messages.size - 1); landed = true }
    }
    val bgColor = viewModel.currentBgColor
    // A custom colour is a hex string parsed by android.graphics.Color. Without one, the theme's
    // chat background is used.
    val bgModifier = if (bgColor != null) {
        Modifier.background(Color(android.graphics.Color.parseColor(bgColor)))
    } else {
        Modifier.background(if (night) wxChatBgDark else lightBackgroundStart)
    }
    Column(modifier = Modifier.fillMaxSize().then(bgModifier).imePadding()) {
        // 顶部标题栏
        Column(modifier = Modifier.fillMaxWidth().background(if (night) wxDarkTopBar else wxTopBar)) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回",
                    modifier = Modifier.align(Alignment.CenterStart).clip(RoundedCornerShape(8.dp)).clickable { leaveChat() }.padding(6.dp).size(18.dp),
                    tint = pageText)
                // Only group titles are clickable and open the member dialog. Private titles have
                // no click handler.
                Column(modifier = Modifier.align(Alignment.Center).then(if (!isPrivate) Modifier.clickable { showMembers = true } else Modifier), horizontalAlignment = Alignment.CenterHorizontally) {
                    val displayName = if (isPrivate) {
                        // PM 标题：显示 group.name
                        group?.name ?: "聊天"
                    } else "${group?.name ?: "聊天"}(${group?.memberCount ?: 0})"
                    Text(displayName, color = pageText, fontSize = 17.sp,
                        fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    val tips = viewModel.typingText
                    // A typing hint takes priority over the connection status. Example: typingText
                    // non-null shows the hint in blue even while disconnected.
                    Text(tips ?: (if (connected) "已连接" else "连接中..."),
                            color = when { tips != null -> Color(0xFF576B95); connected -> Color(0xFF22C55E); else -> secText },
                            fontSize = 10.sp)
                }
                Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        // The overflow button routes to the private or the group info screen,
                        // depending on isPrivate.
                        Text("⋮", color = pageText, fontSize = 22.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { if (isPrivate) onOpenPrivateInfo() else onOpenInfo() }.padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
            }
            HorizontalDivider(color = if (night) wxDarkDivider else wxDivider)
        }

        if (viewModel.kickedOut) {
            // The empty onDismissRequest means a tap outside or back does not close this dialog.
            // Only the confirm button, through DismissKickedOutAction, leaves.
            AlertDialog(onDismissRequest = {}, confirmButton = {
                TextButton(onClick = DismissKickedOutAction(viewModel, onBack, ctx)) { Text("确定", color = btnColor) }
            }, title = { Text("提示") }, text = { Text("你已被移出该群") })
        }

        // 搜索聊天记录
        if (showSearch) {
            // This state is remembered inside the showSearch branch, so the query and results are
            // discarded each time the dialog closes and start empty when it reopens.
            var searchQuery by remember { mutableStateOf("") }
            var searchResults by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
            var searching by remember { mutableStateOf(false) }
            AlertDialog(onDismissRequest = { showSearch = false }, confirmButton = {}, dismissButton = {
                TextButton(onClick = { showSearch = false }) { Text("关闭", color = secText) }
            }, title = { Text("搜索聊天记录") }, text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.weight(1f), placeholder = { Text("关键词") }, singleLine = true)
                        Spacer(Modifier.width(8.dp))
                        // Each press launches a new search on the screen scope and shows the
                        // loading text until ChatApi returns.
                        TextButton(onClick = {
                            scope.launch { searching = true; searchResults = ChatApi.searchMessages(groupId, searchQuery); searching = false }
                        }) { Text("搜索", color = btnColor) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // At most the first 30 results are shown. Text results are decrypted with the
                    // room's groupId, and the raw content is shown when decryption returns null.
                    // Image and voice entries show placeholders instead.
                    if (searching) Text("搜索中...", fontSize = 13.sp, color = secText)
                    else if (searchResults.isEmpty()) Text("暂无结果", fontSize = 13.sp, color = secText)
                    else searchResults.take(30).forEach { m ->
                        val t = when (m.type) {
                            "text" -> ChatCrypto.decrypt(m.content, groupId) ?: m.content
                            "image" -> "[图片]"
                            "voice" -> "[语音]"
                            else -> m.content
                        }
                        Text("${m.senderName}: $t", color = pageText, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2, modifier = Modifier.padding(vertical = 3.dp))
                    }
                }
            })
        }

        // 清空聊天记录确认
        if (showClearConfirm) {
            // Confirming clears the history through the view model and then closes the dialog;
            // cancel only closes it.
            AlertDialog(onDismissRequest = { showClearConfirm = false }, confirmButton = {
                TextButton(onClick = { viewModel.clearHistory(groupId); showClearConfirm = false }) { Text("清空") }
            }, dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) { Text("取消") }
            }, title = { Text("清空聊天记录") }, text = { Text("确定清空聊天记录？") })
        }

        // 选择背景色
        if (showBgPicker) {
            // Ten hex colour strings, which chunked(5) below lays out as two rows of five
            // swatches.
            val presetColors = listOf(
                "#FFFFFF", "#F5F0E8", "#E8F0F5", "#E8F5E9", "#FFF3E0",
                "#FCE4EC", "#EDE7F6", "#E0F2F1", "#FFF8E1", "#F9FBE7"
            )
            AlertDialog(onDismissRequest = { showBgPicker = false }, confirmButton = {
                TextButton(onClick = { showBgPicker = false }) { Text("关闭") }
            }, title = { Text("聊天背景") }, text = {
                Column {
                    Text("选择背景色（恢复默认请点「默认背景」）", color = secText, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    presetColors.chunked(5).forEach { row ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            row.forEach { hex ->
                                val isSelected = viewModel.currentBgColor == hex
                                // The selected swatch is found by exact string comparison with
                                // currentBgColor and gets a border in the accent colour. A tap
                                // saves the colour for this room and closes the picker.
                                Box(modifier = Modifier.padding(4.dp).size(40.dp).clip(RoundedCornerShape(8.dp))
                                    .background(Color(android.graphics.Color.parseColor(hex)))
                                    .clickable { viewModel.setBgColor(groupId, hex); showBgPicker = false }
                                    .then(if (isSelected) Modifier.border(2.dp, btnColor, RoundedCornerShape(8.dp)) else Modifier))
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Passing null clears the custom colour, so bgModifier falls back to the theme
                    // background.
                    TextButton(onClick = { viewModel.setBgColor(groupId, null); showBgPicker = false }) { Text("默认背景") }
                }
            })
        }

        // weight(1f) lets the list take all height left between the top bar and the input bar.
        Box(modifier = Modifier.weight(1f)) {
            // Any scroll that starts closes the open input panels and stops the voice queue. A tap on
            // the list does the same below.
            LaunchedEffect(listState) {
                // snapshotFlow emits each change of isScrollInProgress. A start (true) dismisses
                // the input panels, and every value, start or stop, is forwarded to the voice
                // playback collector.
                snapshotFlow(ScrollInProgressProvider(listState)).collect { scrolling ->
                    if (scrolling) viewModel.dismissPanels()
                    VoicePlaybackStopCollector(viewModel).emit(scrolling)
                }
            }
            // An empty message list shows only the placeholder, even if notices exist for this
            // room.
            if (messages.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无消息", color = secText, fontSize = 14.sp) }
            } else {
                val notices = viewModel.groupNotices[groupId] ?: emptyList()
                val joinNotices = viewModel.joinRequestNotices[groupId] ?: emptyList()
                // 消息、群公告与入群申请按时间合并
                val mergedItems = remember(messages, notices, joinNotices) {
                    // Each entry is (time, Triple(notice text, join-request text, message)), with
                    // exactly one slot filled. sortedBy compares the time strings as text and is
                    // stable, so on equal times messages come first, then notices, then join
                    // requests.
                    buildList<Pair<String, Triple<String?, String?, ChatMessage?>>> {
                        for (m in messages) add(m.time to Triple(null, null, m))
                        for ((t, text) in notices) add(t to Triple(text, null, null))
                        for ((t, text) in joinNotices) add(t to Triple(null, text, null))
                    }.sortedBy { it.first }
                }
                // 每一项之前最近的一条消息
                val prevMsgByIndex = remember(mergedItems) {
                    // Walks the merged list once. Each slot gets the last message seen before that
                    // index, and notices leave it unchanged. Example: [msgA, notice, msgB] gives
                    // [null, msgA, msgA].
                    val arr = arrayOfNulls<ChatMessage>(mergedItems.size)
                    var last: ChatMessage? = null
                    mergedItems.forEachIndexed { idx, item ->
                        arr[idx] = last
                        item.second.third?.let { last = it }
                    }
                    arr.toList()
                }
                // True while one of the first three rows (index 0, 1 or 2) is visible.
                // derivedStateOf only changes on crossings, so loadMore fires on entering the top
                // zone, not on every scroll frame.
                val shouldLoadMore by remember {
                    derivedStateOf {
                        val info = listState.layoutInfo
                        val first = info.visibleItemsInfo.firstOrNull()?.index ?: -1
                        info.totalItemsCount > 0 && first >= 0 && first < 3
                    }
                }
                // Fires on each false-to-true change. Staying at the top without scrolling away
                // does not request another page.
                LaunchedEffect(shouldLoadMore) {
                    if (shouldLoadMore) viewModel.loadMore()
                }
                // Starts at -1 so the first count only records the size. The first load never
                // shifts the scroll position.
                var prevItemCount by remember { mutableIntStateOf(-1) }
                // 顶部插入历史消息时保持当前可见位置
                LaunchedEffect(mergedItems.size) {
                    val n = mergedItems.size
                    // Only growth while the view is near the top (first visible index 3 or less)
                    // counts as history inserted above. Example: 20 items growing to 35 with row 1
                    // visible scrolls to row 16 at the same pixel offset.
                    if (prevItemCount >= 0 && n > prevItemCount && listState.firstVisibleItemIndex <= 3) {
                        listState.scrollToItem(listState.firstVisibleItemIndex + (n - prevItemCount), listState.firstVisibleItemScrollOffset)
                    }
                    prevItemCount = n
                }
                // A tap anywhere on the list closes the input panels and passes the tap offset to
                // the voice playback stopper.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { viewModel.dismissPanels(); StopVoicePlaybackOnTap(viewModel)(it) }) },
                    state = listState,
                    contentPadding = PaddingValues(12.dp, 8.dp)
                ) {
                    // Messages are keyed by id, so ids must be unique within the list. Notices are
                    // keyed by their position, so their keys shift when items are inserted above
                    // them.
                    // Time separators, grouping of one sender's messages and the join-request link are
                    // drawn by ChatRoomItemContent; a game invite hands over (game id, room id).
                    val itemContent = ChatRoomItemContent(mergedItems, prevMsgByIndex, secText, groupId, viewModel, pageText, btnColor, night,
                        isPrivate, { roomId, gameId -> onOpenGame(gameId, roomId) }, onOpenJoinRequests)
                    // The lambda's parameters are (room id, game id) and are swapped to call
                    // onOpenGame(game id, room id).
                    itemsIndexed(mergedItems, key = { idx, item -> item.second.third?.let { "msg_${it.id}" } ?: "notice_$idx" }) { idx, _ ->
                        with(itemContent) { Content(idx) }
                    }
                    // 「消息已销毁」占位回显
                    viewModel.destroyedMessages.forEach { (id, text) ->
                        item(key = "destroyed_$id") { with(ChatDimCenteredText(text, secText)) { invoke() } }
                    }
                    // 私信已读状态
                    if (isPrivate && myLastMsgId > 0) {
                        // Keyed on the message id so a new last message replaces the row.
                        // ChatPeerReadReceipt reads peerReadUpTo to decide its text.
                        item(key = "read_status_$myLastMsgId") { with(ChatPeerReadReceipt(myLastMsgId, secText, peerReadUpTo)) { invoke() } }
                    }
                }
            }
        }

        // The call callback starts a call only for "audio" or "video" in a private room, with
        // video true only for "video". Other kinds, or a group room, do nothing. Group calls go
        // through the second callback, which opens the picker dialog.
        ChatInputBar(
            viewModel, btnColor, night, pageText,
            { kind ->
                if (kind == "audio" || kind == "video") {
                    val g = viewModel.currentGroup
                    if (g != null && g.isPrivate) {
                        viewModel.startOutgoingCall(g.id, g.name, kind == "video")
                        onCall()
                    }
                }
            },
            {
                Log.d("GroupCallDiag", "onGroupCall triggered, groupId=$groupId isPrivate=$isPrivate")
                showGroupCallPicker = true
                Log.d("GroupCallDiag", "showGroupCallMenu set to true, readback=$showGroupCallPicker")
            },
            { showLocationPicker = true }
        )
    }

    // 位置选择器
    if (showLocationPicker) {
        // Sends the chosen point's coordinates, name and address as a location message, then
        // closes the picker.
        LocationPickerDialog(
            darkMode = night,
            onDismiss = { showLocationPicker = false },
            onSend = { pt ->
                viewModel.sendLocation(pt.lat, pt.lng, pt.name, pt.address)
                showLocationPicker = false
            }
        )
    }

    // 群成员弹窗
    if (showMembers) {
        // Lists the members the view model has loaded for this group. The count in the title is
        // the size of that list.
        Dialog(onDismissRequest = { showMembers = false }) {
            Column(modifier = Modifier.fillMaxWidth().background(wxCardSolid(), RoundedCornerShape(16.dp)).padding(16.dp)) {
                Text("群成员（${viewModel.members.size}人）", color = wxTextPrimary(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                viewModel.members.forEach { member ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // My own row is marked by matching chatUserId. It gets the accent
                        // background and a "me" suffix.
                        val isMe = member.id == AuthManager.chatUserId
                        Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(if (isMe) btnColor else wxTrack()), contentAlignment = Alignment.Center) {
                            val avatar = member.avatar
                            // Falls back to the username when the nickname is empty. With no
                            // avatar URL, the first character of that name is shown instead.
                            if (!avatar.isNullOrEmpty()) AvatarImage(avatar, member.nickname.takeIf { it.isNotEmpty() } ?: member.username, 40.dp)
                            else Text((member.nickname.takeIf { it.isNotEmpty() } ?: member.username).take(1), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = if (isMe) Color.White else Color(0xFF666666))
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            val name = member.nickname.takeIf { it.isNotEmpty() } ?: member.username
                            Text(name + if (isMe) "（我）" else "", color = wxTextPrimary(), fontSize = 14.sp)
                            // Both admin and super_admin roles get the same label.
                            if (member.role == "admin" || member.role == "super_admin") Text("群主/管理员", color = btnColor, fontSize = 11.sp)
                        }
                    }
                    Divider(color = wxDivider())
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { showMembers = false },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = btnColor, contentColor = Color.White)
                ) { Text("关闭") }
            }
        }
    }

    Log.d("GroupCallDiag", "recompose-A: showGroupCallMenu=$showGroupCallPicker")
    LaunchedEffect(showGroupCallPicker) {
        Log.d("GroupCallDiag", "LaunchedEffect fired: showGroupCallMenu=$showGroupCallPicker")
    }
    // 群通话：选择语音/视频与发起方式
    if (showGroupCallPicker) {
        Log.d("GroupCallDiag", "rendering group call menu dialog")
        AlertDialog(
            onDismissRequest = { showGroupCallPicker = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showGroupCallPicker = false }) { Text("取消") } },
            title = { Text(if (groupCallVideo) "群视频" else "群语音", color = wxTextPrimary()) },
            text = {
                Column {
                    // 语音/视频切换
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(wxChipBg()), verticalAlignment = Alignment.CenterVertically) {
                        // Two segments, voice (false) and video (true). The active one is drawn in
                        // white and green, and tapping sets groupCallVideo.
                        listOf(false to "语音", true to "视频").forEach { (v, lbl) ->
                            val act = groupCallVideo == v
                            Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                    .background(if (act) Color.White else Color.Transparent)
                                    .clickable { groupCallVideo = v }.padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(if (v) Icons.Filled.Videocam else Icons.Filled.Mic, null,
                                        modifier = Modifier.size(16.dp),
                                        tint = if (act) wxGreen else Color(0xFF888888))
                                    Spacer(Modifier.width(5.dp))
                                    Text(lbl, fontSize = 14.sp, fontWeight = if (act) FontWeight.SemiBold else FontWeight.Normal,
                                        color = if (act) wxGreen else Color(0xFF888888))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The total caps include the caller. Video allows 4 people in all and voice 8,
                    // which is why the member picker below allows 3 or 7 others.
                    Text(if (groupCallVideo) "选择发起方式（视频最多 4 人）" else "选择发起方式（语音最多 8 人）", fontSize = 14.sp, color = Color(0xFF666666))
                    Spacer(Modifier.height(12.dp))
                    // Both launch options close this menu, clear earlier picks and open the member
                    // picker. They differ only in the mode string, "free" here and "invite" below.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                        showGroupCallPicker = false
                        groupCallInviteMode = "free"
                        pickedIds = emptySet()
                        showMemberPick = true
                    }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(wxGreen.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Group, null, modifier = Modifier.size(24.dp), tint = wxGreen)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("自由加入", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = wxTextPrimary())
                            Text("群内显示卡片，被选人收到来电", fontSize = 12.sp, color = Color(0xFF888888))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                        showGroupCallPicker = false
                        groupCallInviteMode = "invite"
                        pickedIds = emptySet()
                        showMemberPick = true
                    }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF3B82F6).copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.MailOutline, null, modifier = Modifier.size(24.dp), tint = Color(0xFF3B82F6))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("邀请成员", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = wxTextPrimary())
                            Text("选择成员后发起，被邀者收到来电", fontSize = 12.sp, color = Color(0xFF888888))
                        }
                    }
                }
            }
        )
    }

    // 群通话选人
    if (showMemberPick) {
        // Confirm closes the picker and starts the call with the current mode, media type and
        // picked ids. With nothing picked, the list passed is empty.
        AlertDialog(
            onDismissRequest = { showMemberPick = false },
            confirmButton = {
                Button(
                    onClick = {
                        showMemberPick = false
                        viewModel.startGroupCall(groupId, groupCallVideo, groupCallInviteMode, pickedIds.toList())
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = wxGreen, contentColor = Color.White)
                ) { Text("发起（${pickedIds.size}）") }
            },
            dismissButton = { TextButton(onClick = { showMemberPick = false }) { Text("取消") } },
            title = { Text("选择成员（最多${if (groupCallVideo) 3 else 7}人）", color = wxTextPrimary()) },
            text = {
                Column(modifier = Modifier.heightIn(max = 400.dp)) {
                    val myId = AuthManager.chatUserId
                    // The caller is excluded, so the candidates are the other loaded members only.
                    val candidates = viewModel.members.filter { it.id != myId }
                    if (candidates.isEmpty()) {
                        Text("群内暂无其他成员", fontSize = 14.sp, color = Color(0xFF888888))
                    } else {
                        candidates.forEach { member ->
                            Row(modifier = Modifier.fillMaxWidth().clickable {
                                val limit = if (groupCallVideo) 3 else 7
                                // Tapping a picked member removes it. Otherwise it is added only
                                // while under the limit, and at the limit the tap leaves the set
                                // unchanged. Example: in video with 3 picked, a fourth tap does
                                // nothing.
                                pickedIds = when {
                                    member.id in pickedIds -> pickedIds - member.id
                                    pickedIds.size < limit -> pickedIds + member.id
                                    else -> pickedIds
                                }
                            }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(20.dp).clip(RoundedCornerShape(5.dp))
                                    .background(if (pickedIds.contains(member.id)) wxGreen else wxTrack()),
                                    contentAlignment = Alignment.Center) {
                                    if (pickedIds.contains(member.id)) {
                                        Icon(Icons.Filled.Check, null, modifier = Modifier.size(14.dp), tint = Color.White)
                                    }
                                }
                                Spacer(Modifier.width(10.dp))
                                AvatarImage(member.avatar, member.nickname, 36.dp, wxGreen.copy(alpha = 0.25f), wxGreen)
                                Spacer(Modifier.width(10.dp))
                                val name = member.nickname.takeIf { it.isNotEmpty() } ?: member.username
                                Text(name + if (member.id == myId) "（我）" else "", color = wxTextPrimary(), fontSize = 14.sp)
                            }
                            Divider(color = wxDivider())
                        }
                    }
                }
            }
        )
    }
}

/*
 * Draws one chat message and every dialog that can be opened from it. MessageBubble computes
 * per-message values once for each msg.id (decrypted text, parsed JSON, location) and decides
 * ownership and whether a private message is still hidden. It then lays out the avatar, the sender
 * name and a bubble whose tap branches on message type and whose long press opens a context menu.
 * MessageContent draws the bubble body for each type, loading bitmaps in LaunchedEffect blocks
 * keyed on msg.id. The forwarding, map, video, image preview and editing dialogs appear when state
 * holders set by these handlers become non-null.
 */
package com.pelneza.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.pelneza.app.call.GroupCallManager
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.ExoInlinePlayer
import com.pelneza.app.ui.components.LinkCard
import com.pelneza.app.ui.components.extractUrl
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 一条聊天消息：头像、发送者名与按类型绘制的气泡；长按弹出菜单（复制、复制链接、分享、转发、撤回、删除、导航）。
 * 撤回的消息显示为居中提示；对方的私密消息点开后才显示内容，并告知服务器已查看。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: ChatMessage,
    groupId: Int,
    viewModel: ChatViewModel,
    textColor: Color,
    dimColor: Color,
    goldColor: Color,
    darkMode: Boolean,
    showSenderName: Boolean,
    showGroupNickname: Boolean,
    isConsecutive: Boolean,
    showAvatar: Boolean,
    onOpenGame: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A missing chat token becomes an empty string, which is still passed to the downloads below.
    val token = AuthManager.chatToken ?: ""
    // A message counts as mine when its isMine flag is set or its sender id matches the signed-in
    // chat user id.
    val mine = msg.isMine || msg.senderId == AuthManager.chatUserId
    val member = viewModel.members.find { it.id == msg.senderId }
    // The group nickname is used only when showGroupNickname is set and the member has a non-empty
    // nickname; otherwise the message's senderName is used.
    val name = (if (showGroupNickname) member?.nickname?.takeIf { it.isNotEmpty() } else null) ?: msg.senderName
    // A recalled message renders only a centred notice and returns before any state below is
    // created or any menu is attached.
    if (msg.recalled) {
        Text(if (mine) "你撤回了一条消息" else "\"$name\" 撤回了一条消息", Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = dimColor, fontSize = 12.sp, textAlign = TextAlign.Center)
        return
    }
    val showMsgMenu = remember { mutableStateOf<ChatMessage?>(null) }
    val forwardMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val showForwardPicker = remember { mutableStateOf(false) }
    val navLoc = remember { mutableStateOf<LocInfo?>(null) }
    // Keyed on msg.id, so a bubble reused for another message starts without the previous image.
    // The unkeyed holders such as previewImage are not reset this way.
    val imageBitmap = remember(msg.id) { mutableStateOf<Bitmap?>(null) }
    val previewImage = remember { mutableStateOf<Bitmap?>(null) }
    val previewScale = remember { mutableStateOf(1f) }
    val previewOffset = remember { mutableStateOf(Offset.Zero) }
    val editImage = remember { mutableStateOf<Bitmap?>(null) }
    val editResult = remember { mutableStateOf<Bitmap?>(null) }
    val showVideoPlayer = remember { mutableStateOf<Int?>(null) }
    val downloading = remember { mutableStateOf(false) }
    // Keyed on msg.id, so a private message is hidden again if this slot is reused for a different
    // message.
    val revealed = remember(msg.id) { mutableStateOf(false) }
    val json = remember(msg.id) {
        // Only call_record content is decrypted before parsing; every other type is parsed as raw
        // JSON. Any failure, including a null decrypt reaching !!, leaves json null.
        runCatching { JSONObject(if (msg.type == "call_record") ChatCrypto.decrypt(msg.content, msg.groupId)!! else msg.content) }.getOrNull()
    }
    val loc = remember(msg.id) { if (msg.type == "location") parseLocInfo(msg) else null }
    // Text and file names are decrypted with the message's group id, and a failed decrypt shows a
    // placeholder. Location text joins name and address with a space. Every other type gets an
    // empty string.
    val displayText = remember(msg.id) {
        when (msg.type) {
            "text" -> ChatCrypto.decrypt(msg.content, msg.groupId) ?: "[无法解密]"
            "file" -> ChatCrypto.decrypt(msg.content, msg.groupId) ?: "文件"
            "location" -> loc?.let { "${it.name} ${it.address}" } ?: "[位置]"
            else -> ""
        }
    }
    // Content is hidden only for someone else's private message and only until this viewer taps
    // it. The sender always sees their own content.
    val hidden = msg.isPrivate && !mine && !revealed.value
    val bubbleColor = if (mine) goldColor else if (darkMode) Color(0xFF2C2C2C) else Color.White
    val contentColor = if (mine) Color.White else textColor

    // Own messages align to the end with the avatar after the bubble. Other messages align to the
    // start with the avatar first.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        if (!mine) {
            // The avatar comes from the group member list, or else from the friend with the same
            // id. When showAvatar is false a 40.dp spacer keeps the bubbles aligned.
            if (showAvatar) AvatarImage(member?.avatar ?: viewModel.friends.find { it.id == msg.senderId }?.avatar, name, 40.dp)
            else Spacer(Modifier.width(40.dp))
            Spacer(Modifier.width(8.dp))
        }
        // fill = false lets the column shrink to its content while still limiting it to the width
        // left after the avatar.
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // The sender name appears only above other people's messages that are not consecutive.
            if (showSenderName && !mine && !isConsecutive) Text(name, color = dimColor, fontSize = 12.sp)
            Box {
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bubbleColor)
                    .combinedClickable(onLongClick = { showMsgMenu.value = msg }) {
                        // The first matching branch wins. A hidden private message of any type is
                        // revealed on the first tap, and only later taps reach the type actions.
                        when {
                            // The viewed notice goes through a safe call; if wsManager is null,
                            // only the local reveal happens.
                            hidden -> { revealed.value = true; viewModel.wsManager?.sendPrivateViewed(msg.id) }
                            // The preview receives whatever bitmap is loaded. Before loading
                            // finishes this assigns null and nothing opens.
                            msg.type == "image" -> previewImage.value = imageBitmap.value
                            msg.type == "voice" -> viewModel.toggleVoice(msg)
                            // The downloading flag blocks a second download while one is running.
                            // It is set before launch and passed to downloadVideo together with a
                            // callback that opens the player for this message.
                            msg.type == "video" && !downloading.value -> {
                                downloading.value = true
                                scope.launch { downloadVideo(token, msg, context, { showVideoPlayer.value = msg.id }, downloading) }
                            }
                            msg.type == "file" -> scope.launch { openFile(token, msg, displayText, context) }
                            msg.type == "location" -> navLoc.value = loc
                            // Missing JSON or missing fields fall back to room 0 and an empty game
                            // id.
                            msg.type == "game_invite" -> onOpenGame(json?.optInt("room_id") ?: 0, json?.optString("game_id").orEmpty())
                            // Joining from the card is possible only while the call manager is
                            // IDLE; otherwise the tap does nothing. The session, group, name and
                            // call type are written to the shared GroupCallManager fields before
                            // joinSession is called.
                            msg.type == "group_call_card" && GroupCallManager.uiState.value == GroupCallManager.State.IDLE -> {
                                GroupCallManager.sessionId = json?.optString("session_id").orEmpty()
                                GroupCallManager.groupId = msg.groupId
                                GroupCallManager.groupName = viewModel.currentGroup?.name ?: ""
                                GroupCallManager.isVideoCall = json?.optString("call_type") == "video"
                                GroupCallManager.joinSession()
                            }
                        }
                    }.padding(10.dp)) {
                    if (hidden) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), contentColor)
                            Text(" 私密消息，点击查看", color = contentColor, fontSize = 15.sp)
                        }
                    } else MessageContent(msg, token, displayText, json, loc, imageBitmap, contentColor, dimColor, downloading.value, viewModel)
                }
                // The menu is expanded whenever showMsgMenu holds a message.
                DropdownMenu(expanded = showMsgMenu.value != null, onDismissRequest = HideMenuAction(showMsgMenu)) {
                    // Copy and share are offered only for text and image messages.
                    if (msg.type == "text" || msg.type == "image") {
                        DropdownMenuItem(text = { Text("复制") }, onClick = CopyMessageAction(context, msg, displayText, imageBitmap, showMsgMenu))
                        DropdownMenuItem(text = { Text("分享") }, onClick = ShareMessageAction(context, viewModel, msg, displayText, imageBitmap, showMsgMenu))
                    }
                    // Copy link is offered only when extractUrl finds a URL in the decrypted text.
                    if (msg.type == "text" && extractUrl(displayText) != null) {
                        DropdownMenuItem(text = { Text("复制链接") }, onClick = CopyLinkAction(displayText, context, showMsgMenu))
                    }
                    // Forwarding is offered for these five types; calls, voice, cards and invites
                    // are excluded.
                    if (msg.type in setOf("text", "image", "file", "video", "location")) {
                        DropdownMenuItem(text = { Text("转发") }, onClick = ForwardMessageAction(msg, forwardMsg, showMsgMenu, showForwardPicker))
                    }
                    if (msg.type == "location") {
                        DropdownMenuItem(text = { Text("导航") }, onClick = ShowLocationAction(msg, context, navLoc, showMsgMenu))
                    }
                    // Recall is offered only for own messages, while delete is offered for every
                    // message.
                    if (mine) DropdownMenuItem(text = { Text("撤回") }, onClick = RecallMessageAction(viewModel, msg, showMsgMenu))
                    DropdownMenuItem(text = { Text("删除") }, onClick = DeleteMessageAction(viewModel, msg, context, showMsgMenu))
                }
            }
            // The link card is drawn under visible text messages and opens the same context menu
            // on long press.
            if (msg.type == "text" && !hidden) LinkCard(displayText, bubbleColor, textColor, dimColor, msg.isPrivate, onLongPress = { showMsgMenu.value = msg })
            // Receivers see a destroy-after-viewing note. Senders see whether the recipient has
            // viewed the message, using privateViewed.
            if (msg.isPrivate) Text(if (!mine) "私密消息 · 查看后销毁" else if (msg.privateViewed) "对方已查看" else "私密消息", color = dimColor, fontSize = 10.sp)
        }
        if (mine) {
            Spacer(Modifier.width(8.dp))
            if (showAvatar) AvatarImage(AuthManager.avatar, AuthManager.nickname ?: name, 40.dp) else Spacer(Modifier.width(40.dp))
        }
    }

    val fwd = forwardMsg.value
    // The picker needs both the open flag and a stored message, so it stays closed until a forward
    // action has set both.
    if (showForwardPicker.value && fwd != null) ForwardPicker(viewModel, fwd, showForwardPicker, darkMode, textColor, dimColor, goldColor)
    // The map chooser closes by clearing navLoc.
    navLoc.value?.let { MapChooserDialog(it.lat, it.lng, it.name, it.address, darkMode) { navLoc.value = null } }
    if (showVideoPlayer.value != null) {
        Dialog(HideVideoPlayerAction(showVideoPlayer), DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            // The player reads cacheDir/video_<msg.id>.mp4. showVideoPlayer is set only by the
            // callback passed to downloadVideo.
            ExoInlinePlayer(Uri.fromFile(File(context.cacheDir, "video_${msg.id}.mp4")).toString(), "视频", onDismiss = HideVideoPlayerAction(showVideoPlayer))
        }
    }
    // 大图预览：双指缩放、拖动；未放大时单击关闭
    previewImage.value?.let { bmp ->
        Dialog(ResetPreview(previewImage, previewScale, previewOffset), DialogProperties(usePlatformDefaultWidth = false)) {
            // This tap handler receives the scale state, so it can close the preview only when the
            // image is not zoomed.
            Box(Modifier.fillMaxSize().background(Color.Black)
                .pointerInput(Unit) { detectTapGestures(onTap = { ResetPreviewIfNotZoomed(previewScale, previewImage, previewOffset)() }) }) {
                // Scale and offset are applied through graphicsLayer, so zooming and panning
                // redraw without relayout. The transform gestures write to the same two holders.
                Image(bmp.asImageBitmap(), "大图", Modifier.fillMaxSize().graphicsLayer(GraphicsLayerPreview(previewScale, previewOffset))
                    .pointerInput(Unit) { detectPreviewTransform(previewScale, previewOffset) })
                Row(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                    // Editing passes the shown bitmap to editImage and resets the preview state,
                    // which moves the user from the preview to the editor.
                    Text("编辑", Modifier.combinedClickable(onClick = ApplyEditAndReset(bmp, editImage, previewImage, previewScale, previewOffset)), Color.White)
                    Text("复制", Modifier.combinedClickable(onClick = CopyImageAction(context, bmp)), Color.White)
                    Text("保存", Modifier.combinedClickable(onClick = SaveImageAction(context, bmp)), Color.White)
                }
            }
        }
    }
    // Cancelling the editor only clears editImage. Finishing it clears editImage and stores the
    // result, which opens the send-or-save dialog.
    editImage.value?.let { bmp -> ImageEditorScreen(bmp, { editImage.value = null }) { editImage.value = null; editResult.value = it } }
    // Both buttons receive editResult so they can clear it. Dismissing the dialog discards the
    // edited bitmap.
    editResult.value?.let { edited ->
        AlertDialog(onDismissRequest = ClearEditResultAction(editResult), title = { Text("编辑完成") },
            confirmButton = { TextButton(onClick = SendEditedImage(edited, viewModel, context, editResult)) { Text("发送", color = goldColor) } },
            dismissButton = { TextButton(onClick = SaveEditedImage(context, edited, editResult)) { Text("保存到相册") } })
    }
}

/** 气泡内容，按消息类型绘制。 */
@Composable
private fun MessageContent(
    msg: ChatMessage, token: String, displayText: String, json: JSONObject?, loc: LocInfo?,
    imageBitmap: MutableState<Bitmap?>, color: Color, dimColor: Color, downloading: Boolean, viewModel: ChatViewModel,
) {
    when (msg.type) {
        "text" -> Text(displayText, color = color, fontSize = 16.sp)
        "image" -> {
            // Keyed on msg.id, so the download runs once per message. fileId is used when present,
            // and otherwise content is used as the id. The result goes into the holder shared with
            // MessageBubble, where preview, copy and share read it. Any failure leaves it null and
            // the placeholder stays.
            LaunchedEffect(msg.id) {
                val fid = msg.fileId ?: msg.content
                imageBitmap.value = runCatching { downloadDecrypted(token, fid, msg)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
            }
            val bmp = imageBitmap.value
            if (bmp != null) Image(bmp.asImageBitmap(), "图片", Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 240.dp))
            else Text("[图片]", color = color, fontSize = 15.sp)
        }
        "voice" -> {
            // The pause icon shows only while this message is the playing one and playback is not
            // paused.
            val playing = viewModel.voicePlayingId == msg.id && !viewModel.voicePaused
            // The width grows 4.dp per second from 60.dp and is capped at 200.dp. For example, 5 s
            // gives 80.dp, and 35 s or longer gives 200.dp.
            Row(Modifier.width((60 + msg.duration * 4).coerceAtMost(200).dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "暂停语音" else "播放语音", Modifier.size(20.dp), color)
                Text("${msg.duration}\"", color = color, fontSize = 15.sp)
            }
        }
        "video" -> {
            val thumb = remember(msg.id) { mutableStateOf<Bitmap?>(null) }
            // The thumbnail is decoded from msg.content into a holder keyed on msg.id. The play
            // icon is drawn over it either way.
            LaunchedEffect(msg.id) { decodeThumbnail(msg.content, thumb) }
            Box(contentAlignment = Alignment.Center) {
                thumb.value?.let { Image(it.asImageBitmap(), "视频", Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 240.dp)) }
                Icon(Icons.Filled.PlayArrow, if (downloading) "加载中" else "播放视频", Modifier.size(40.dp), Color.White)
            }
        }
        "file" -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.InsertDriveFile, null, Modifier.size(28.dp), color)
            Text(displayText, color = color, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        "location" -> Column(Modifier.width(220.dp)) {
            Text(loc?.name ?: "[位置]", color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(loc?.address.orEmpty(), color = dimColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val map = remember(msg.id) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(msg.id) {
                // A stored map file is preferred. Without a fileId, a static map is fetched from
                // the parsed location. Any exception, or bytes that do not decode, leaves the map
                // empty.
                val bytes = runCatching {
                    val fid = msg.fileId
                    if (!fid.isNullOrBlank()) downloadDecrypted(token, fid, msg) else loc?.let { locationCardStaticMap(token, it) }
                }.getOrNull()
                map.value = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            map.value?.let { Image(it.asImageBitmap(), "地图", Modifier.fillMaxWidth().heightIn(max = 120.dp)) }
        }
        "call_record" -> Row(verticalAlignment = Alignment.CenterVertically) {
            val video = json?.optString("call_type") == "video"
            Icon(if (video) Icons.Filled.Videocam else Icons.Filled.Call, null, Modifier.size(18.dp), color)
            val sec = json?.optInt("duration") ?: 0
            // A connected call shows its duration in seconds as mm:ss; for example, 125 shows
            // 02:05. Otherwise direction picks the label, and anything other than "out" or
            // "reject", including missing JSON, shows as not answered.
            val state = if (json?.optBoolean("connected") == true) "通话时长 %02d:%02d".format(sec / 60, sec % 60)
                else when (json?.optString("direction")) { "out" -> "已取消"; "reject" -> "已拒绝"; else -> "未接听" }
            Text(" ${if (video) "视频通话" else "语音通话"} $state", color = color, fontSize = 15.sp)
        }
        "group_call_card" -> Column {
            val video = json?.optString("call_type") == "video"
            Text("${json?.optString("owner_name").orEmpty()} 发起了${if (video) "群视频" else "群语音"}", color = color, fontSize = 15.sp)
            Text("点击加入", color = dimColor, fontSize = 12.sp)
        }
        "game_invite" -> Column {
            // A blank or missing game name falls back to a generic label.
            Text("邀请你玩「${json?.optString("game_name")?.ifBlank { null } ?: "游戏"}」", color = color, fontSize = 15.sp)
            Text("点击进入", color = dimColor, fontSize = 12.sp)
        }
        else -> Text("[不支持的消息]", color = color, fontSize = 15.sp)
    }
}

/** 转发目标选择：最近聊天、联系人、群聊，可搜索；选中后确认再发送。 */
@Composable
internal fun ForwardPicker(
    viewModel: ChatViewModel, msg: ChatMessage, showForwardPicker: MutableState<Boolean>,
    darkMode: Boolean, textColor: Color, dimColor: Color, goldColor: Color,
) {
    val context = LocalContext.current
    val fwdQuery = remember { mutableStateOf("") }
    val fwdConfirm = remember { mutableStateOf<ForwardTarget?>(null) }
    // The query is trimmed. An empty query matches every target, and matching is a
    // case-insensitive substring test on the name.
    val q = fwdQuery.value.trim()
    fun List<ForwardTarget>.matching() = filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
    // Recent chats pass both the conversation id and the peer user id. Friends are built with 0 as
    // the first argument and groups with 0 as the second, and only non-private groups are listed.
    val recent = viewModel.conversations.map { ForwardTarget(it.id, it.peerUserId, it.name, it.isPrivate) }.matching()
    val friends = viewModel.friends.map { ForwardTarget(0, it.id, it.displayName, true) }.matching()
    val groups = viewModel.groups.filter { !it.isPrivate }.map { ForwardTarget(it.id, 0, it.name, false) }.matching()
    // Dismissing the dialog hides the picker through the shared showForwardPicker holder.
    Dialog(HideForwardPicker(showForwardPicker)) {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).clip(RoundedCornerShape(14.dp))
            .background(if (darkMode) Color(0xFF2A2A2A) else Color.White).padding(vertical = 12.dp)) {
            Text("转发给", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(dimColor.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                SearchIcon(dimColor)
                Spacer(Modifier.width(6.dp))
                Box(Modifier.weight(1f)) {
                    // The hint is drawn under the empty text field in the same box and disappears
                    // once anything is typed.
                    if (fwdQuery.value.isEmpty()) SearchHint(dimColor)
                    BasicTextField(fwdQuery.value, ForwardQueryListener(fwdQuery), Modifier.fillMaxWidth(), singleLine = true,
                        textStyle = TextStyle(color = textColor, fontSize = 14.sp))
                }
                ClearQueryIcon(fwdQuery, dimColor)
            }
            // The three filtered lists are passed to the list content. Choosing a row sets
            // fwdConfirm, which opens the confirmation below.
            LazyColumn(Modifier.fillMaxWidth(), content = ForwardTargetListContent(recent, friends, groups, dimColor, textColor, goldColor, fwdConfirm))
        }
    }
    // The confirmation dialog is drawn over the picker. Confirming receives both holders, so it
    // can close the confirmation and the picker.
    fwdConfirm.value?.let { target ->
        AlertDialog(onDismissRequest = ClearForwardConfirm(fwdConfirm), title = { Text("转发给 ${target.name}？") },
            confirmButton = { TextButton(onClick = ForwardConfirmAction(target, viewModel, msg, fwdConfirm, showForwardPicker, context)) { Text("确定", color = goldColor) } },
            dismissButton = { TextButton(onClick = ClearForwardConfirm(fwdConfirm)) { Text("取消") } })
    }
}

/** 位置消息的明文 JSON（lat、lng、name、address）；解不开时为 null。 */
internal fun parseLocInfo(msg: ChatMessage): LocInfo? = try {
    // A null decrypt, malformed JSON or a missing lat or lng (read with getDouble) all end in
    // null. name and address default to empty through optString.
    val j = JSONObject(ChatCrypto.decrypt(msg.content, msg.groupId) ?: "")
    LocInfo(j.getDouble("lat"), j.getDouble("lng"), j.optString("name"), j.optString("address"))
} catch (_: Exception) { null }

/** 图片写入缓存目录，返回可授权给其他应用的 content uri。 */
private fun cachedImageUri(context: Context, bmp: Bitmap): Uri {
    // The file name uses the current time in milliseconds, so each call writes a new PNG into the
    // cache directory.
    val f = File(context.cacheDir, "share_${System.currentTimeMillis()}.png")
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority is the package name plus ".fileprovider". getUriForFile throws unless a
    // provider with that authority covers the cache path.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
}

internal fun copyImageToClipboard(context: Context, bmp: Bitmap) {
    try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds a content uri, not pixel data. A failure at any step shows a toast
        // with the exception message.
        cm.setPrimaryClip(ClipData.newUri(context.contentResolver, "图片", cachedImageUri(context, bmp)))
        Toast.makeText(context, "已复制图片", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "复制失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/** Writes the bitmap into the gallery as a JPEG; false when that fails. */
internal fun writeToGallery(context: Context, bmp: Bitmap): Boolean = try {
    // The file name uses the current time in milliseconds, and the image is written as JPEG at
    // quality 95.
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    // A null insert or a null stream reaches !! and lands in the catch, which returns false.
    // Otherwise the function returns the result of compress.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    context.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
} catch (_: Exception) { false }

internal fun saveImageToGallery(context: Context, bmp: Bitmap) =
    Toast.makeText(context, if (writeToGallery(context, bmp)) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()

/** 图片消息复制已加载的图片，其余复制显示的文字。 */
internal fun copyMessage(context: Context, msg: ChatMessage, displayText: String, bmp: Bitmap?) {
    // An image message without a loaded bitmap falls through to copying displayText, which is
    // empty for image messages.
    if (msg.type == "image" && bmp != null) return copyImageToClipboard(context, bmp)
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("消息", displayText))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/** 用系统分享面板发出文字或已加载的图片。 */
internal fun shareMessage(context: Context, viewModel: ChatViewModel, msg: ChatMessage, displayText: String, bmp: Bitmap?) {
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The image branch needs a loaded bitmap; otherwise the message is shared as plain
            // text from displayText. The read-uri grant lets the receiving app open the cached
            // file.
            if (msg.type == "image" && bmp != null) {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, cachedImageUri(context, bmp))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, displayText)
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an activity.
        context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Share failures are reported through viewModel.connectionError rather than a toast.
        viewModel.connectionError = "分享失败: ${e.message}"
    }
}

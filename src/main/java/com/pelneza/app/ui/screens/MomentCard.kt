/*
 * Draws one moment as a card: the author's avatar and name, the text, either one video or a grid
 * of photos, an optional location with a small map, a row with the time and the like, comment and
 * more actions, and a panel of likes and comments. The Moment is read only; every user action goes
 * out through the callbacks, so a change shows only after the caller supplies a new Moment. The
 * chat token from AuthManager goes to each media loader. Photos and video covers are fetched on
 * the IO dispatcher, decrypted with ChatCrypto under MomentsViewModel.NS, and decoded to bitmaps.
 * The card keeps only local UI state: menu flags, the preview bitmap, the video file and the
 * download flag.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.VideoView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelneza.app.model.Moment
import com.pelneza.app.model.MomentComment
import com.pelneza.app.model.MomentImage
import com.pelneza.app.model.MomentLocation
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.MomentsViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一条动态：头像、名字、正文、图片或视频、地点、时间与菜单、赞和评论（点评论即回复它，长按可删）。 */
@Composable
internal fun MomentCard(
    m: Moment,
    onOpenUser: (Moment) -> Unit = MomentCardNoOp1,
    onLike: (Moment) -> Unit = MomentCardNoOp2,
    onComment: (Moment) -> Unit = MomentCardNoOp3,
    onDeleteMoment: (Moment) -> Unit = MomentCardNoOp4,
    onDeleteComment: (Moment, Int) -> Unit = MomentCardNoOp5,
    onCommentClick: (Moment, MomentComment) -> Unit = MomentCardNoOp6,
    onOpenDetail: (Moment) -> Unit = MomentCardNoOp7,
    modifier: Modifier = Modifier,
) {
    // A null chat token becomes an empty string, so every media helper below takes a non-null
    // String.
    val token = AuthManager.chatToken ?: ""
    // Remembered per card and handed to the menu item actions so that picking an item can also
    // close the menu.
    val menuOpen = remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth().background(mCardBg()).padding(12.dp)) {
        Box(Modifier.clickable { onOpenUser(m) }) { MomentAvatar(m.avatar, m.name, 42) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(m.name, color = mAccent(), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onOpenUser(m) })
            // takeIf skips empty text, so a moment with no text leaves no blank, padded Text.
            m.plainText().takeIf { it.isNotEmpty() }?.let { Text(it, color = mTextPrimary(), fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp)) }
            val video = m.video()
            // A video takes the place of the photos, so any photos on a moment that has a video
            // are not shown.
            if (video != null) MomentVideo(token, video) else MomentPhotos(token, m.photos())
            m.locationInfo()?.let { MomentLocationRow(token, it) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the time take the free space and pushes the three actions to
                // the right edge.
                Text(momentTimeAgo(m.time), color = mDim(), fontSize = 12.sp, modifier = Modifier.weight(1f))
                // The label follows m.liked only; the card never flips it, so it changes only once
                // onLike leads to a new Moment.
                TextButton(onClick = { onLike(m) }) { Text(if (m.liked) "取消" else "赞", color = mAccent(), fontSize = 13.sp) }
                TextButton(onClick = { onComment(m) }) { Text("评论", color = mAccent(), fontSize = 13.sp) }
                Box {
                    // The Box anchors the DropdownMenu to this icon button.
                    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreHoriz, "更多", tint = mAccent()) }
                    DropdownMenu(menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        DropdownMenuItem(text = { Text("详情") }, onClick = MomentMenuOpenDetail(onOpenDetail, m, menuOpen))
                        // Delete is offered only on the user's own moments.
                        if (m.isMine) DropdownMenuItem(text = { Text("删除") }, onClick = MomentMenuDelete(onDeleteMoment, m, menuOpen))
                    }
                }
            }
            // The grey panel appears only when there is at least one like or comment.
            if (m.likes.isNotEmpty() || m.comments.isNotEmpty()) Column(Modifier.fillMaxWidth().background(mPageBg()).padding(8.dp)) {
                // Liker names are joined with a full-width comma; likers A and B give "♡ A，B".
                if (m.likes.isNotEmpty()) Text("♡ " + m.likes.joinToString("，", transform = MomentLikeNameSelector), color = mAccent(), fontSize = 13.sp)
                m.comments.forEach { c -> MomentCommentRow(m, c, onCommentClick, onDeleteComment) }
            }
        }
    }
}

/**
 * combinedClickable below needs the experimental foundation opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MomentCommentRow(m: Moment, c: MomentComment, onClick: (Moment, MomentComment) -> Unit, onDelete: (Moment, Int) -> Unit) {
    // Each comment row has its own menu flag, so a long press opens only that row's delete menu.
    val menu = remember { mutableStateOf(false) }
    // 自己的评论，或自己动态下的评论，可以删
    val canDelete = m.isMine || c.userId == AuthManager.chatUserId
    // Read once before the string builder, so the commenter's name and the reply target share this
    // colour.
    val accent = mAccent()
    Box {
        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = accent)) { append(c.name) }
            // A replyToId of 0 means a plain comment, giving "A：text"; any other value gives "A 回复
            // B：text".
            if (c.replyToId != 0) { append(" 回复 "); withStyle(SpanStyle(color = accent)) { append(c.replyToName) } }
            append("：" + c.content)
        }, color = mTextPrimary(), fontSize = 13.sp, modifier = Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = { if (canDelete) menu.value = true }) { onClick(m, c) }.padding(vertical = 2.dp))
        DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) {
            // The menu closes first, then the comment is reported by its id, not by its list
            // index.
            DropdownMenuItem(text = { Text("删除") }, onClick = { menu.value = false; onDelete(m, c.id) })
        }
    }
}

/** 下载并解密一张图（照片或视频封面）；点击时交出位图。 */
@Composable
private fun MomentPhoto(token: String, fileId: String, modifier: Modifier, onClick: (Bitmap) -> Unit) {
    // Keyed on fileId, so a new id restarts the load. The bitmap is null until loading ends and
    // stays null if any step throws, if decryption returns null, or if the bytes do not decode.
    val bmp by produceState<Bitmap?>(null, fileId) {
        value = runCatching {
            val bytes = withContext(Dispatchers.IO, MomentImageBytesLoader(token, fileId))
            ChatCrypto.decryptBytes(bytes, MomentsViewModel.NS)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }.getOrNull()
    }
    // The placeholder background shows while loading; a tap does nothing until a bitmap exists.
    Box(modifier.clip(RoundedCornerShape(4.dp)).background(mMediaPlaceholder()).clickable { bmp?.let(onClick) }) {
        bmp?.let { Image(it.asImageBitmap(), "图片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
private fun MomentPhotos(token: String, photos: List<MomentImage>) {
    // One preview slot is shared by all photos of the card, so at most one full-screen image is
    // open.
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    // Photos are laid out three per row; five photos give a row of three and a row of two.
    photos.chunked(3).forEach { row ->
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A lone photo is drawn at 160dp; with two or more, each is 80dp.
            row.forEach { MomentPhoto(token, it.fileId, Modifier.size(if (photos.size == 1) 160.dp else 80.dp)) { b -> preview.value = b } }
        }
    }
    preview.value?.let { b ->
        val dismiss = MomentImagePreviewDismiss { preview.value = null }
        // Turning off the platform default width lets the dialog fill the whole screen.
        Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = dismiss), contentAlignment = Alignment.Center) {
                Image(b.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            }
        }
    }
}

/** 视频：封面 + 播放键；点击下载解密到缓存后全屏播放。 */
@Composable
private fun MomentVideo(token: String, video: MomentImage) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playFile = remember { mutableStateOf<File?>(null) }
    val downloading = remember { mutableStateOf(false) }
    // The flag guards against a second download while one is running; loadMomentVideo gets both
    // states so it can fill in playFile and update the flag.
    val play = {
        if (!downloading.value) { downloading.value = true; scope.launch { loadMomentVideo(context, video, playFile, downloading) } }
    }
    // The whole tile starts playback, and the dark background shows when there is no cover.
    Box(Modifier.padding(top = 6.dp).size(160.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF2B2B2B)).clickable { play() },
        contentAlignment = Alignment.Center) {
        // A tap on the cover also starts playback; the bitmap it hands back is ignored.
        if (video.thumb.isNotEmpty()) MomentPhoto(token, video.thumb, Modifier.fillMaxSize()) { play() }
        if (downloading.value) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = Color.White)
        else Icon(Icons.Filled.PlayArrow, "播放视频", Modifier.size(36.dp), tint = Color.White)
        // Duration is in seconds and shown as minutes:seconds; 125 gives "2:05".
        if (video.duration > 0) Text("%d:%02d".format(video.duration / 60, video.duration % 60), color = Color.White, fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
    }
    // The player dialog shows while a downloaded file is set; dismissing it goes through
    // ClearPlayFileAction with the same state.
    playFile.value?.let { f ->
        Dialog(onDismissRequest = ClearPlayFileAction(playFile), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // The factory sets the path and starts playback as soon as the VideoView is
                // created.
                AndroidView({ VideoView(it).apply { setVideoPath(f.path); start() } }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** 地点：名称 + 静态小地图（有坐标时），点击选地图 App 查看。 */
@Composable
private fun MomentLocationRow(token: String, loc: MomentLocation) {
    val showChooser = remember { mutableStateOf(false) }
    // Without coordinates the row is not clickable, and neither the map nor the chooser appears.
    Column(Modifier.padding(top = 6.dp).clickable(enabled = loc.hasCoord) { showChooser.value = true }) {
        Text(loc.name, color = mAccent(), fontSize = 13.sp)
        if (loc.hasCoord) {
            // The "lat,lng" key lets cards at the same coordinates share one cached map.
            val key = "${loc.lat},${loc.lng}"
            // The cached bitmap is used at once if present; otherwise the map is fetched and
            // decoded on IO. Only successful results are cached, so a failure leaves the map out
            // and is tried again when the state restarts.
            val map by produceState(MomentMapCache.get(key), key) {
                if (value == null) value = runCatching {
                    withContext(Dispatchers.IO, MomentLocationMapLoader(token, loc)).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }.getOrNull()?.also { MomentMapCache.put(key, it) }
            }
            map?.let { Image(it.asImageBitmap(), "地图", Modifier.padding(top = 4.dp).size(200.dp, 110.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop) }
        }
    }
    // The chooser gets the coordinates, name, address and current dark-theme flag; its close
    // callback clears the flag.
    if (showChooser.value) MapChooserDialog(loc.lat, loc.lng, loc.name, loc.address, isInDarkTheme()) { showChooser.value = false }
}

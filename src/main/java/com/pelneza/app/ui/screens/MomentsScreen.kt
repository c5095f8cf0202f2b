/*
 * Draws a moments feed that shows either everyone's posts or one person's, depending on whether
 * userId is null. MomentsScreen reads the list, loading state and error from MomentsViewModel and
 * wraps MomentsScreenContent in pull-to-refresh. It also owns two pieces of state: commentTarget
 * and replyTo. The content writes them to open the comment dialog, and the dialog reads them to
 * build its hint and the parent id. MomentsFooter requests the next page, and the small m*
 * functions map theme colours for the other composables.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelneza.app.model.Moment
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCardSolid
import com.pelneza.app.ui.theme.wxChipBg
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextDim
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.viewmodel.MomentsViewModel
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale

/** 发布时间格式化 */
fun momentTimeAgo(t: String): String {
    // Blank input gives an empty string, so a moment with no timestamp shows no time.
    if (t.isBlank()) return ""
    return try {
        // Input that does not match the pattern throws and falls through to the catch, which
        // returns the raw string. A null parse also returns the raw string.
        val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(t) ?: return t
        val diff = System.currentTimeMillis() - d.time
        // Thresholds are elapsed milliseconds, not calendar days. For example, 5,400,000 ms
        // divided by 3,600,000 gives "1小时前", and anything from 24 to 48 hours old shows "昨天". A
        // future timestamp makes diff negative and lands in "刚刚".
        when {
            diff < 60_000 -> "刚刚"
            diff < 3_600_000 -> "${diff / 60_000}分钟前"
            diff < 86_400_000 -> "${diff / 3_600_000}小时前"
            diff < 172_800_000 -> "昨天"
            else -> SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(d)
        }
    } catch (_: Exception) { t }
}

/**
 * 朋友圈 Feed 页。
 * - userId == null：全员动态流
 * - userId != null：单人朋友圈（仅该人 Moment）
 *
 * `onOpenDetail` 打开 Moment 详情页；`onOpenUser` 点头像时回调；`onPublish` 顶栏跳发布页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentsScreen(
    viewModel: MomentsViewModel,
    userId: Int? = null,
    userName: String = "",
    userAvatar: String = "",
    onBack: () -> Unit,
    onPublish: () -> Unit = {},
    onOpenDetail: (Moment) -> Unit = {},
    onOpenUser: (Moment) -> Unit = {},
) {
    // This flag selects every mode-dependent value: which list, which loading flag, the title, the
    // top-bar action and the loader calls.
    val isFeed = userId == null
    val list = if (isFeed) viewModel.feed else viewModel.userFeed
    val loading = if (isFeed) viewModel.feedLoading else viewModel.userLoading
    val refreshing = remember { mutableStateOf(false) }
    val commentTarget = remember { mutableStateOf<Moment?>(null) }   // 弹层：回复某条 / 评论
    // When replyTo is null, the dialog posts a top-level comment. Otherwise it posts a reply under
    // the comment with this id, and the hint shows this nickname.
    val replyTo = remember { mutableStateOf<Pair<Int, String>?>(null) } // 二级回复：(parentId, nickname)

    // The effect is keyed on userId, so switching people reloads. The feed is refreshed only when
    // it is empty, but it is marked seen on every entry. The `!!` holds because this branch runs
    // only when userId is non-null.
    LaunchedEffect(userId) {
        if (isFeed) { if (viewModel.feed.isEmpty()) viewModel.refresh(); viewModel.markFeedSeen() }
        else viewModel.loadUser(userId!!, userName, userAvatar)
    }
    // Keying on the error value means each new error restarts the 2.5-second timer before it is
    // cleared.
    viewModel.error?.let {
        LaunchedEffect(it) { delay(2500); viewModel.clearError() }
    }

    val pageBg = mPageBg()
    Scaffold(
        containerColor = pageBg,
        topBar = {
            WxTopBar(title = if (isFeed) "朋友圈" else (userName.ifBlank { "他的朋友圈" }),
                onBack = onBack,
                titleColor = wxTextPrimary(), backgroundColor = wxTopBar(),
                actions = { MomentsTopBarActions(isFeed, onPublish) })
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { momentsRefresh(isFeed, viewModel, userId, userName, userAvatar, refreshing) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The PullToRefreshBox scope is passed as `this` so the content can lay itself out
            // inside the refresh container.
            MomentsScreenContent(this, isFeed, userName, userAvatar, onOpenUser, list, loading, viewModel, onOpenDetail, commentTarget, replyTo)
        }
    }

    // 二级回复 / 一级评论 弹层（单一输入框，带 replyTo 时标注"回复 xxx"）
    commentTarget.value?.let { target ->
        val hint = if (replyTo.value == null) "评论" else "回复 ${replyTo.value!!.second}"
        // A parentId of 0 makes a top-level comment. The dialog closes and replyTo resets only
        // when addComment reports success, so the typed text stays otherwise.
        MomentCommentDialog(
            hint = hint,
            onDismiss = { commentTarget.value = null; replyTo.value = null },
            onSend = { text -> viewModel.addComment(target, text, replyTo.value?.first ?: 0, CommentDismissHandler(commentTarget, replyTo)) },
        )
    }
}

/**
 * The 180dp gradient cover sits behind a right-aligned column that starts 110dp down, so the 64dp
 * avatar ends at 174dp, just inside the cover. Tapping the avatar calls onOpenMine.
 */
@Composable
internal fun MomentsHeader(
    name: String,
    avatar: String,
    onOpenMine: () -> Unit,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF3A4A5C), Color(0xFF5C6E80)))),
        )
        Column(Modifier.fillMaxWidth().padding(top = 110.dp), horizontalAlignment = Alignment.End) {
            Row(modifier = Modifier.padding(end = 16.dp), verticalAlignment = Alignment.Bottom) {
                Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp, bottom = 8.dp))
                Box(
                    Modifier.size(64.dp).clip(RoundedCornerShape(6.dp))
                        .background(mAvatarPlaceholder()).clickable { onOpenMine() },
                ) { MomentAvatar(avatar, name, 64) }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * 发表评论 / 回复 弹层：单一输入框。[hint] 体现回复对象（"评论" / "回复 xxx"）。
 * 发送即 onSend(content)；二级回复的 parentId 由调用方在 onSend 时捕获。
 */
@Composable
internal fun MomentCommentDialog(hint: String = "评论", onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // Typed text lives only while the dialog is composed. Clearing commentTarget removes the
    // dialog, so reopening it starts empty.
    val text = remember { mutableStateOf("") }
    // Turning off the platform default width, together with the full-size bottom-centred Box,
    // makes the input span the screen as a bottom bar.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier.fillMaxWidth()
                    .background(mCardBg())
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { commentHint(hint) },
                    maxLines = 4,
                    shape = RoundedCornerShape(8.dp),
                    colors = momentInputColors(),
                )
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { cancelLabel() }
                    // Send is disabled for whitespace-only text. The text is trimmed before it is
                    // sent, so leading and trailing spaces never reach onSend.
                    TextButton(
                        onClick = { momentCommentSend(onSend, text) },
                        enabled = text.value.isNotBlank(),
                    ) { sendLabel() }
                }
            }
        }
    }
}

/**
 * These wrappers give the moments screens one place to change their palette without touching the
 * shared theme.
 */
@Composable internal fun mPageBg() = wxBg()
@Composable internal fun mCardBg() = wxCardSolid()
@Composable internal fun mDivider() = wxDivider()
@Composable internal fun mDim() = wxTextDim()
/**
 * The accent is the only colour here chosen directly by dark mode rather than taken from the
 * theme.
 */
@Composable internal fun mAccent() = if (isInDarkTheme()) Color(0xFF7D90A9) else Color(0xFF576B95)
@Composable internal fun mTextPrimary() = wxTextPrimary()
@Composable internal fun mTextSecondary() = wxTextSecondary()
@Composable internal fun mAvatarPlaceholder() = wxChipBg()
@Composable internal fun mMediaPlaceholder() = wxChipBg()

/**
 * Focus border and cursor use the theme green. The unfocused border uses the divider colour so the
 * field blends into the card.
 */
@Composable
internal fun momentInputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = mTextPrimary(), unfocusedTextColor = mTextPrimary(),
    focusedBorderColor = wxGreen, unfocusedBorderColor = mDivider(), cursorColor = wxGreen,
)

@Composable
internal fun commentHint(hint: String) = Text(hint, color = mDim(), fontSize = 14.sp)

/**
 * The RowScope receiver is passed through so the shared label can use row-scoped modifiers.
 */
@Composable
internal fun RowScope.cancelLabel() = MomentsScreenComposables.cancelLabel(this)

@Composable
internal fun RowScope.sendLabel() = MomentsScreenComposables.sendLabel(this)

/**
 * Only trims and forwards the text. The field is not cleared here, so its contents stay until the
 * dialog itself leaves composition.
 */
internal fun momentCommentSend(onSend: (String) -> Unit, text: MutableState<String>) = onSend(text.value.trim())

/**
 * These are the same loader calls as the entry effect. The difference is that the feed is
 * refreshed here even when it already has items. A non-feed call requires a non-null userId.
 */
internal fun momentsRefresh(isFeed: Boolean, viewModel: MomentsViewModel, userId: Int?, userName: String, userAvatar: String,
                            refreshing: MutableState<Boolean>) {
    refreshing.value = true
    if (isFeed) viewModel.refresh() else viewModel.loadUser(userId!!, userName, userAvatar)
    refreshing.value = false
}

@Composable
internal fun MomentsTopBarActions(isFeed: Boolean, onPublish: () -> Unit) {
    // The camera publish button appears only in feed mode; a single person's page has no top-bar
    // action.
    if (isFeed) IconButton(onClick = onPublish) { Icon(Icons.Outlined.PhotoCamera, "发表", tint = mTextPrimary()) }
}

@Composable
internal fun MomentAvatar(avatar: String, name: String, size: Int) = AvatarImage(avatar, name, size.dp)

/**
 * The message differs by mode: an empty global feed versus a person who has not posted.
 */
@Composable
internal fun EmptyMoments(isFeed: Boolean) {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        Text(if (isFeed) "暂无动态" else "还没有发过动态", color = mDim(), fontSize = 14.sp)
    }
}

/** 列表底部：滑到底自动加载下一页。 */
@Composable
internal fun MomentsFooter(isFeed: Boolean, viewModel: MomentsViewModel, list: List<Moment>) {
    // The spinner shows while the matching has-more flag is true; otherwise an end-of-list note
    // shows.
    val more = if (isFeed) viewModel.feedHasMore else viewModel.userHasMore
    // The effect is keyed on the list size. It fires once when the footer first appears, then
    // again each time a loaded page grows the list, so scrolling to the bottom keeps pulling
    // pages.
    LaunchedEffect(list.size) { if (isFeed) viewModel.loadMore() else viewModel.loadUserMore() }
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        if (more) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = mDim())
        else Text("没有更多了", color = mDim(), fontSize = 12.sp)
    }
}

/** 朋友圈新动态数的红色角标。 */
@Composable
internal fun MomentsNewCountBadge(count: Int) {
    // A rounded pill with horizontal padding widens for multi-digit counts.
    Box(Modifier.clip(RoundedCornerShape(9.dp)).background(wxRed).padding(horizontal = 6.dp, vertical = 1.dp)) {
        Text("$count", color = Color.White, fontSize = 11.sp)
    }
}

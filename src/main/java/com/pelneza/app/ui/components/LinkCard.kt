/*
 * Renders a chat-bubble card for the first http(s) URL in a message and decides what tapping it
 * plays or opens. extractUrl, urlDomain and the extension checks classify the URL, and LinkCard
 * then picks one of three layouts: a media-file row (MediaCard) for direct audio or video paths, a
 * thumbnail card once a web video has been resolved with a thumbnail, or a plain URL row.
 * Resolution goes through VideoResolveClient.resolve, whose callback writes Compose state directly
 * or through the onWebVideoClick and playVideoFresh helpers. Results from automatic resolution and
 * from playVideoFresh are stored in the shared resolveCache, keyed by page URL. Boolean state
 * flags show the player, WebView and menu dialogs, and copyLink and the share helpers back the
 * long-press menus.
 */
package com.pelneza.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTrack
import com.pelneza.app.util.VideoResolveClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.RegexOption

/**
 * Process-wide map from the page URL, as extracted from the message, to its resolved video. The
 * automatic resolve in LinkCard and playVideoFresh write to it, so a card that is recomposed or
 * recreated for the same URL reuses the result without calling the resolve service again.
 * onWebVideoClick does not write to it. Entries stay until clearVideoResolveCache runs.
 */
internal val resolveCache = ConcurrentHashMap<String, ResolvedVideo>()

/** 清空视频解析缓存 */
fun clearVideoResolveCache() { resolveCache.clear() }

// ─── URL extraction ───────────────────────────────────────────────────────────

// URL token chars: stops at whitespace, quotes, brackets and CJK punctuation.
private val URL_REGEX = Regex(
    """(https?://[^\s"'<>（）()【】\[\]{}，。；：！？、]+)""",
    RegexOption.IGNORE_CASE
)

fun extractUrl(text: String): String? {
    val match = URL_REGEX.find(text) ?: return null
    var raw = match.groupValues[1]
    // Truncates at the first control/space character or any non-ASCII character, so text written
    // directly after the URL is not taken as part of it. ASCII punctuation such as a trailing '.'
    // or ',' is not cut here.
    for (i in raw.indices) {
        if (raw[i] <= ' ' || raw[i].code >= 127) {
            raw = raw.substring(0, i)
            break
        }
    }
    return raw.ifBlank { null }
}

fun urlDomain(url: String): String = try { java.net.URI(url).host ?: url } catch (_: Exception) { url }

fun isPlayableMedia(url: String): Boolean {
    val path = (try { java.net.URI(url).path } catch (_: Exception) { url })!!
    // URI.path already excludes the query, so stripping '?' only changes the result when parsing
    // failed and the raw URL is used as the path.
    val clean = path.substringBefore('?')
    val ext = clean.substringAfterLast('.', "").lowercase()
    val mediaExts = listOf(
        "mp4", "mov", "m4v", "avi", "mkv", "flv", "wmv", "webm", "3gp", "ts", "m3u8",
        "mp3", "m4a", "aac", "wav", "flac", "ogg", "amr", "wma", "opus"
    )
    return ext in mediaExts
}

/**
 * Video-only subset of the isPlayableMedia extensions. An audio extension such as "mp3" returns
 * false here, which makes MediaCard show the music-note icon and the audio label.
 */
fun isVideoUrl(url: String): Boolean {
    val path = (try { java.net.URI(url).path } catch (_: Exception) { url })!!
    val clean = path.substringBefore('?')
    val ext = clean.substringAfterLast('.', "").lowercase()
    return ext in listOf("mp4", "mov", "m4v", "avi", "mkv", "flv", "wmv", "webm", "3gp", "ts", "m3u8")
}

// ─── Composable ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LinkCard(
    text: String,
    bubbleColor: Color,
    textColor: Color,
    dimColor: Color,
    isPrivate: Boolean = false,
    onResolvedChanged: (Boolean) -> Unit = {},
    onLongPress: (() -> Unit)? = null   // 长按托管（传入 null 则本地菜单）
) {
    // Without a URL the card composes nothing, so the caller can pass any message text.
    val url = extractUrl(text) ?: return

    val domain = urlDomain(url)
    // Keyed on url, so the menu, resolved and resolving state reset when the card is reused for
    // another link. showPlayer and showWebView are not keyed and carry over.
    var showMenu   by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    var showPlayer by remember { mutableStateOf(false) }
    var showWebView by remember { mutableStateOf(false) }
    var resolved   by remember(url) { mutableStateOf<ResolvedVideo?>(null) }
    var resolving  by remember(url) { mutableStateOf(false) }

    // Both flags come from VideoResolveClient's URL checks. isWebVideo turns on automatic and
    // on-tap resolution, and isLive sends thumbnail taps through a full re-resolve and is passed
    // on to the WebView.
    val isWebVideo = VideoResolveClient.isWebVideoUrl(url)
    val isLive     = VideoResolveClient.isLiveUrl(url)

    // 通知父级当前是否已解析到视频
    LaunchedEffect(resolved) { onResolvedChanged(resolved != null) }

    // 自动解析网页视频链接
    LaunchedEffect(url) {
        // Runs once per url. Non-video pages are never resolved.
        if (!isWebVideo) return@LaunchedEffect
        // A tap can start a resolve before this effect runs. The check avoids a second concurrent
        // request and keeps a result that has already arrived.
        if (resolved != null || resolving) return@LaunchedEffect
        // 命中全局缓存：直接复用解析结果
        resolveCache[url]?.let { cached ->
            resolved = cached
            return@LaunchedEffect
        }
        // A failed or empty result only clears resolving. Nothing is cached, so a new attempt
        // happens when the card is composed again for this url or when it is tapped.
        resolving = true
        // The fifth callback value is not used by any caller in this file.
        VideoResolveClient.resolve(url) { ok, directUrl, title, thumbnail, _, dashVideoUrl, dashAudioUrl ->
            resolving = false
            if (ok && !directUrl.isNullOrBlank()) {
                val video = ResolvedVideo(directUrl, thumbnail, title, dashVideoUrl, dashAudioUrl)
                resolveCache[url] = video
                resolved = video
            }
        }
    }

    // 链接菜单（未传入 onLongPress 时由长按触发）
    if (showMenu) {
        Dialog(onDismissRequest = { showMenu = false }) {
            // The panel color follows the text color's luminance. Text below 0.5 gets a white
            // panel, and lighter text gets the other fixed color, so the menu items stay readable.
            Column(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (textColor.luminance() < 0.5f) Color.White else Color(0xFF2A2A2A)).padding(vertical = 8.dp)) {
                Text("分享", color = textColor, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { showMenu = false; shareLink(context, url) }.padding(horizontal = 24.dp, vertical = 14.dp))
                Text("复制链接", color = textColor, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { showMenu = false; copyLink(context, url) }.padding(horizontal = 24.dp, vertical = 14.dp))
                Text("取消", color = dimColor, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { showMenu = false }.padding(horizontal = 24.dp, vertical = 14.dp))
            }
        }
    }

    // ── Direct media file — Row card ──────────────────────────────────────────
    if (isPlayableMedia(url)) {
        // Direct media files skip resolution entirely and play the raw URL, titled with the
        // domain.
        MediaCard(
            url       = url,
            domain    = domain,
            bubbleColor = bubbleColor,
            dimColor  = dimColor,
            isPrivate = isPrivate,
            onPlay    = { showPlayer = true },
            onLongPress = onLongPress
        )
        if (showPlayer) {
            Dialog(
                onDismissRequest = { showPlayer = false },
                properties       = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                ExoInlinePlayer(url, domain) { showPlayer = false }
            }
        }
        // Returning here keeps the resolved and URL-only cards, and the shared player and WebView
        // dialogs below, out of the media case, so only one player dialog can exist.
        return
    }

    // ── Thumbnail card (video resolved) ───────────────────────────────────────
    val videoInfo = resolved
    // A resolved video without a thumbnail still falls through to the URL-only card, which then
    // reads "ready, tap to play".
    if (videoInfo != null && !videoInfo.thumbnail.isNullOrBlank()) {
        // Tap routing, checked in order: a direct URL that is neither natively playable nor a
        // stream opens the page in the WebView. A live link is re-resolved from scratch, since
        // onWebVideoClick clears the old result. A natively playable URL is resolved again by
        // playVideoFresh. Anything left, a stream the native player cannot take, opens the
        // WebView.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bubbleColor.copy(alpha = 0.70f))
                .combinedClickable(
                    onClick = {
                        if (!VideoResolveClient.isNativePlayableUrl(videoInfo.directUrl) &&
                            !VideoResolveClient.isStreamUrl(videoInfo.directUrl)
                        ) showWebView = true
                        else if (isLive) onWebVideoClick(
                            url,
                            { resolving },
                            { resolving = it },
                            { resolved = it },
                            { showPlayer = it },
                            { showWebView = it }
                        )
                        else if (VideoResolveClient.isNativePlayableUrl(videoInfo.directUrl)) playVideoFresh(
                            url,
                            { resolving },
                            { resolving = it },
                            { resolved },
                            { resolved = it },
                            { showPlayer = it },
                            { showWebView = it }
                        )
                        else showWebView = true
                    },
                    onLongClick = onLongPress ?: { showMenu = true }
                )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                    .background(wxTrack()),
                contentAlignment = Alignment.Center
            ) {
                // Crops the thumbnail to fill the fixed 160dp header. The play badge is drawn on
                // top of it in the same Box.
                RemoteImage(
                    videoInfo.thumbnail,
                    Modifier
                        .matchParentSize(),
                    ContentScale.Crop
                )
                // A 22dp corner radius on a 44dp box makes the badge a circle.
                Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, "播放", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // When the resolve service returns no title, the card falls back to the domain
                    // with a video suffix.
                    Text(
                        videoInfo.title ?: "$domain · 视频",
                        color      = if (isPrivate) Color(0xFF3B82F6) else wxGreen,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines   = 1,
                        overflow   = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        buildString {
                            append(domain)
                            // Live links are labeled as live, and all others as video.
                            if (isLive) append(" · 直播")
                            else append(" · 视频")
                        },
                        color    = dimColor,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Filled.PlayArrow, "播放",
                    modifier = Modifier.size(18.dp),
                    tint = dimColor
                )
            }
        }
    } else {
        // ── URL-only card ─────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bubbleColor.copy(alpha = 0.70f))
                .combinedClickable(
                    onClick = {
                        if (isWebVideo) onWebVideoClick(
                            url,
                            { resolving },
                            { resolving = it },
                            { resolved = it },
                            { showPlayer = it },
                            { showWebView = it }
                        )
                        else showWebView = true
                    },
                    onLongClick = onLongPress ?: { showMenu = true }
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(
                Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (isPrivate) Color(0xFF3B82F6) else wxGreen)
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Web-video links get a video suffix even before they are resolved.
                Text(
                    domain + if (isWebVideo) " · 视频" else "",
                    color      = if (isPrivate) Color(0xFF3B82F6) else wxGreen,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    when {
                        resolving -> "正在解析视频…"
                        videoInfo != null -> "已就绪 · 点击播放"
                        isWebVideo -> "点击解析并播放"
                        else       -> "点击打开网页"
                    },
                    color    = dimColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(Icons.AutoMirrored.Filled.OpenInNew, "打开",
                modifier = Modifier.size(15.dp), tint = dimColor)
        }
    }

    // ── Native video player (ExoPlayer) ───────────────────────────────────
    if (showPlayer) {
        // Falls back to the page URL when nothing has been resolved. A separate audio track opens
        // the player too, as onWebVideoClick decides.
        val playUrl = resolved?.directUrl ?: url
        // If neither condition holds, showPlayer stays true but no dialog is composed.
        if (VideoResolveClient.isNativePlayableUrl(playUrl) || !resolved?.dashAudioUrl.isNullOrBlank()) {
            // 渐进式文件经代理地址播放
            val progressive = VideoResolveClient.isProgressiveFile(playUrl)
            // Progressive files are played through a proxy address built from the direct URL and
            // the page URL. When proxyUrl returns null, the direct URL is used unchanged.
            val source = (if (progressive) VideoResolveClient.proxyUrl(playUrl, url) else null) ?: playUrl
            // The audio track follows the video's routing: it is proxied when the video is
            // progressive and passed through as-is otherwise.
            val audioUrl = if (progressive) VideoResolveClient.proxyUrl(resolved?.dashAudioUrl, url)
                           else resolved?.dashAudioUrl
            Dialog(
                onDismissRequest = { showPlayer = false },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                // The page url is passed along with the playable source, and the title falls back
                // to the domain.
                ExoInlinePlayer(source, resolved?.title ?: domain, url, audioUrl) { showPlayer = false }
            }
        }
    }

    // ── WebView browser ───────────────────────────────────────────────────
    if (showWebView) {
        Dialog(
            onDismissRequest = { showWebView = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // The WebView always loads the page URL, not the resolved direct URL.
            InlineWebView(url, { showWebView = false }, isLive)
        }
    }
}

// ─── Web video resolving ──────────────────────────────────────────────────────

/** 点击解析：清空旧结果后调用解析服务，按结果打开播放器或网页 */
private fun onWebVideoClick(
    url: String,
    isResolving: () -> Boolean,
    setResolving: (Boolean) -> Unit,
    setResolved: (ResolvedVideo?) -> Unit,
    setShowPlayer: (Boolean) -> Unit,
    setShowWebView: (Boolean) -> Unit
) {
    // A tap during an in-flight resolve is ignored instead of starting a parallel request.
    if (isResolving()) return
    setResolving(true)
    // Clearing the result first swaps a thumbnail card to the URL-only card showing "resolving",
    // and reports false to onResolvedChanged.
    setResolved(null)
    // The result is not written to resolveCache here, so a later automatic resolve of the same URL
    // does not reuse it.
    VideoResolveClient.resolve(url) { ok, directUrl, title, thumbnail, _, dashVideoUrl, dashAudioUrl ->
        setResolving(false)
        if (ok && !directUrl.isNullOrBlank()) {
            setResolved(ResolvedVideo(directUrl, thumbnail, title, dashVideoUrl, dashAudioUrl))
            // A native player is used when the direct URL plays natively or a separate audio track
            // came back. Otherwise the page opens in the WebView.
            if (VideoResolveClient.isNativePlayableUrl(directUrl) || !dashAudioUrl.isNullOrBlank()) setShowPlayer(true)
            else setShowWebView(true)
        } else {
            // The result was cleared at the start, so on failure the card stays on the URL-only
            // layout, and the page opens instead.
            if (thumbnail.isNullOrBlank()) setResolved(null)
            setShowWebView(true)
        }
    }
}

/** 强制重新调用解析服务，成功后写入缓存并启动播放 */
private fun playVideoFresh(
    url: String,
    isResolving: () -> Boolean,
    setResolving: (Boolean) -> Unit,
    getResolved: () -> ResolvedVideo?,
    setResolved: (ResolvedVideo?) -> Unit,
    setShowPlayer: (Boolean) -> Unit,
    setShowWebView: (Boolean) -> Unit
) {
    // Unlike onWebVideoClick, the current result is kept during the request, so the thumbnail card
    // stays on screen.
    if (isResolving()) return
    setResolving(true)
    // getResolved is read inside the callback, so it sees the state at completion time and not at
    // tap time.
    VideoResolveClient.resolve(url) { ok, directUrl, title, thumbnail, _, dashVideoUrl, dashAudioUrl ->
        setResolving(false)
        if (ok && !directUrl.isNullOrBlank()) {
            val res = ResolvedVideo(
                directUrl,
                thumbnail ?: getResolved()?.thumbnail,
                title ?: getResolved()?.title,
                dashVideoUrl,
                dashAudioUrl
            )
            // Missing thumbnail or title values are filled from the previous result before
            // caching. For example, a fresh URL with a null title keeps the old title.
            resolveCache[url] = res
            setResolved(res)
            setShowPlayer(true)
        } else if (!getResolved()?.directUrl.isNullOrBlank()) setShowPlayer(true)
        else setShowWebView(true)
    }
}

// ─── Media card ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaCard(
    url: String,
    domain: String,
    bubbleColor: Color,
    dimColor: Color,
    isPrivate: Boolean,
    onPlay: () -> Unit,
    onLongPress: (() -> Unit)? = null          // 传入 null 则本地菜单
) {
    // Chooses between the play and music-note presentation. Any playable extension that is not in
    // the video list is shown as audio.
    val isVideo  = isVideoUrl(url)
    // 无 onLongPress 时使用本地菜单
    var showMenu  by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    // A local menu like LinkCard's, but it uses the theme surface color and shares through
    // shareMediaLink.
    if (showMenu) {
        Dialog(onDismissRequest = { showMenu = false }) {
            Column(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).padding(vertical = 8.dp)) {
                Text("分享", color = wxGreen, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { showMenu = false; shareMediaLink(context, url) }.padding(horizontal = 24.dp, vertical = 14.dp))
                Text("复制链接", color = wxGreen, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { copyLink(context, url); showMenu = false }.padding(horizontal = 24.dp, vertical = 14.dp))
                Text("取消", color = Color.Gray, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { showMenu = false }.padding(horizontal = 24.dp, vertical = 14.dp))
            }
        }
    }

    // A tap only reports onPlay; the parent LinkCard owns the player dialog. A long press goes to
    // the caller's handler when given, otherwise to this menu.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bubbleColor.copy(alpha = 0.70f))
            .combinedClickable(onClick = onPlay, onLongClick = onLongPress ?: { showMenu = true })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(
            Modifier
                .width(4.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (isPrivate) Color(0xFF3B82F6) else wxGreen)
        )
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background((if (isPrivate) Color(0xFF3B82F6) else wxGreen).copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (isVideo) Icons.Filled.PlayArrow else Icons.Filled.MusicNote,
                if (isVideo) "播放" else "音频",
                modifier = Modifier.size(18.dp),
                tint = if (isPrivate) Color(0xFF3B82F6) else wxGreen
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (isVideo) "视频 点击播放" else "音频 点击播放",
                color      = if (isPrivate) Color(0xFF3B82F6) else wxGreen,
                fontSize   = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            Text(domain, color = dimColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "播放",
            modifier = Modifier.size(16.dp),
            tint = dimColor
        )
    }
}

/**
 * Puts the URL on the system clipboard as plain text labeled "链接" and confirms with a short toast.
 */
internal fun copyLink(context: Context, url: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("链接", url))
    Toast.makeText(context, "已复制链接", Toast.LENGTH_SHORT).show()
}

/**
 * Opens the system chooser for a plain-text ACTION_SEND carrying the URL. Any exception thrown
 * while starting it becomes a toast with the exception message instead of crashing the tap
 * handler.
 */
internal fun shareLink(context: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        context.startActivity(Intent.createChooser(intent, "分享链接到"))
    } catch (e: Exception) { Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show() }
}

/**
 * Builds the same plain-text ACTION_SEND chooser as shareLink, with the same failure toast;
 * MediaCard's menu calls this one.
 */
internal fun shareMediaLink(context: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        context.startActivity(Intent.createChooser(intent, "分享链接到"))
    } catch (e: Exception) { Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show() }
}

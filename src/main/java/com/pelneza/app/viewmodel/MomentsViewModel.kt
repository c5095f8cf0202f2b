/*
 * Holds the moments timeline state for Compose screens as observable state: a main feed, one
 * user's feed with its header fields, an unread count and a publishing flag. Pages come from
 * ChatApiClient, using the id of the last loaded moment as the cursor, and are merged while
 * skipping ids already present. Publishing reads media on the IO dispatcher, encrypts each payload
 * with ChatCrypto under NS, uploads it, then posts the moment and puts the server's reply at the
 * top of the feed. Likes, comments and single loads push the updated moment through replaceAll, so
 * both lists hold the same copy. Each network method needs AuthManager.chatToken and returns early
 * without it.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelneza.app.model.Moment
import com.pelneza.app.model.MomentImage
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MomentsViewModel : ViewModel() {

    /**
     * Newest first: refresh fills it from cursor 0, loadMore appends older pages, and publish and
     * loadOne insert at index 0. The first id is the read marker and the last id is the paging
     * cursor.
     */
    val feed = mutableStateListOf<Moment>()
    var feedLoading by mutableStateOf(false); private set
    var feedHasMore by mutableStateOf(true); private set
    /**
     * Last failure message from any load or action; only clearError or a successful refresh resets
     * it.
     */
    var error by mutableStateOf<String?>(null); private set

    val userFeed = mutableStateListOf<Moment>()
    var userLoading by mutableStateOf(false); private set
    var userHasMore by mutableStateOf(true); private set
    /**
     * 0 means no user page has been opened. loadUserMore will not page while it is 0 or less, and
     * late replies for another uid are compared against it.
     */
    var userOwnerId by mutableStateOf(0); private set
    var userOwnerName by mutableStateOf(""); private set
    var userOwnerAvatar by mutableStateOf(""); private set

    var publishing by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set

    private fun token(): String? = AuthManager.chatToken
    fun clearError() { error = null }

    // 仅拉取未读数，不刷新列表
    var feedCount by mutableStateOf(0)
        private set

    /**
     * Asks the server how many moments are newer than lastSeenMomentId. A failure is swallowed, so
     * the badge keeps its old value.
     */
    fun refreshFeedCount() {
        val token = token() ?: return
        viewModelScope.launch {
            try {
                feedCount = ChatApiClient.fetchMomentFeedCount(
                    token, AuthManager.lastSeenMomentId)
            } catch (_: Exception) {}
        }
    }

    // 记录已读，清零角标
    fun markFeedSeen() {
        if (feed.isNotEmpty()) {
            // maxOf keeps the marker from moving back: with a saved id of 120 and a feed head of
            // 115 after a deletion, it stays 120.
            AuthManager.lastSeenMomentId = maxOf(AuthManager.lastSeenMomentId, feed.first().id)
        }
        feedCount = 0
    }

    fun refresh() {
        val token = token() ?: return
        viewModelScope.launch {
            feedLoading = true
            try {
                // Cursor 0 asks for the first page. The list is replaced rather than merged, so
                // moments deleted on the server drop out.
                val (list, more) = ChatApiClient.fetchMoments(token, 0, PAGE)
                feed.clear(); feed.addAll(list); feedHasMore = more
                // 记录已读位置
                if (list.isNotEmpty())
                    AuthManager.lastSeenMomentId = maxOf(AuthManager.lastSeenMomentId, list.first().id)
                error = null
            } catch (e: Exception) { error = "加载失败: ${e.message}" }
            finally { feedLoading = false }
        }
    }

    fun loadMore() {
        val token = token() ?: return
        // feedLoading blocks overlapping page requests. An empty feed has no cursor id, so refresh
        // must run first.
        if (feedLoading || !feedHasMore || feed.isEmpty()) return
        viewModelScope.launch {
            feedLoading = true
            try {
                val (list, more) = ChatApiClient.fetchMoments(token, feed.last().id, PAGE)
                // Skips moments already present, for example ones inserted by loadOne or publish.
                // With feed ids [50, 40, 30] and a page [30, 25], only 25 is appended.
                val exist = feed.map { it.id }.toHashSet()
                feed.addAll(list.filter { it.id !in exist })
                feedHasMore = more
            } catch (e: Exception) { error = "加载失败: ${e.message}" }
            finally { feedLoading = false }
        }
    }

    fun loadUser(uid: Int, name: String, avatar: String) {
        val token = token() ?: return
        // Owner fields are set before the request, so the header can show while the list loads.
        // Another user's moments are dropped at once, so none show under this header.
        if (uid != userOwnerId) userFeed.clear()
        userOwnerId = uid; userOwnerName = name; userOwnerAvatar = avatar
        viewModelScope.launch {
            // userHasMore is reset so an exhausted earlier page does not block paging of this one.
            userLoading = true; userHasMore = true
            try {
                val (list, more) = ChatApiClient.fetchUserMoments(token, uid, 0, PAGE)
                // A reply that arrives after another user's page was opened is dropped.
                if (uid == userOwnerId) { userFeed.clear(); userFeed.addAll(list); userHasMore = more }
            } catch (e: Exception) { error = "加载失败: ${e.message}" }
            finally { userLoading = false }
        }
    }

    fun loadUserMore() {
        val token = token() ?: return
        if (userLoading || !userHasMore || userFeed.isEmpty() || userOwnerId <= 0) return
        // uid is captured before the suspend, so the reply can be checked against whichever owner
        // is current when it arrives.
        val uid = userOwnerId
        viewModelScope.launch {
            userLoading = true
            try {
                val (list, more) = ChatApiClient.fetchUserMoments(
                    token, uid, userFeed.last().id, PAGE)
                // return@launch still runs finally, so userLoading is cleared.
                if (uid != userOwnerId) return@launch
                val exist = userFeed.map { it.id }.toHashSet()
                userFeed.addAll(list.filter { it.id !in exist })
                userHasMore = more
            } catch (e: Exception) { error = "加载失败: ${e.message}" }
            finally { userLoading = false }
        }
    }

    /**
     * 发布动态
     * @param videoUri 非空时发视频（单视频），uris 参数被忽略
     */
    fun publish(context: Context, text: String, uris: List<Uri>,
                videoUri: Uri?, locationJson: String,
                visibility: String = "public",
                onDone: (ok: Boolean, err: String?) -> Unit) {
        // With no token, onDone(false) runs at once. A second call while a publish is running
        // returns without invoking onDone.
        val token = token() ?: return onDone(false, "未登录")
        if (publishing) return
        viewModelScope.launch {
            publishing = true
            try {
                val imgs = withContext(Dispatchers.IO) {
                    if (videoUri != null) {
                        // ── 视频发布 ──
                        // 抽第一帧作缩略图
                        val thumbBytes = readVideoThumb(context, videoUri)
                        // A missing thumbnail does not stop the publish; thumbUrl is left empty.
                        val thumbUrl = if (thumbBytes != null)
                            ChatApiClient.uploadMomentImage(token,
                                ChatCrypto.encryptBytes(thumbBytes, NS), "image")
                        else ""
                        // 视频时长（秒）
                        val dur = readVideoDurationSec(context, videoUri)
                        // 读取视频文件（超过上限即停）
                        val videoBytes = readFileBytes(context, videoUri)
                            ?: throw Exception("读取视频失败")
                        // The limit is checked on the plain bytes before encryption. readFileBytes
                        // stops just past the limit, so a larger file is never read whole.
                        if (videoBytes.size > MAX_VIDEO_BYTES)
                            throw Exception("视频过大（超过 100MB）")
                        // 加密上传
                        val encrypted = ChatCrypto.encryptBytes(videoBytes, NS)
                        val videoUrl = ChatApiClient.uploadMomentImage(token, encrypted, "video")
                        listOf(MomentImage(
                            fileId = videoUrl, type = "video",
                            duration = dur, thumb = thumbUrl
                        ))
                    } else {
                        // ── 图片发布（最多9张） ──
                        uris.take(MAX_IMAGES).mapNotNull { uri ->
                            val bytes = readCompressed(context, uri) ?: return@mapNotNull null
                            val encrypted = ChatCrypto.encryptBytes(bytes, NS)
                            val url = ChatApiClient.uploadMomentImage(token, encrypted, "image")
                            MomentImage(fileId = url)
                        }
                    }
                }
                // Blank text is sent unencrypted as an empty string. Otherwise the trimmed text is
                // encrypted.
                val c = if (text.isBlank()) "" else ChatCrypto.encrypt(text.trim(), NS)
                val m = ChatApiClient.publishMoment(token, c, imgs, locationJson.trim(), visibility)
                // The moment returned by the server goes only to the top of the main feed, not
                // userFeed.
                feed.add(0, m)
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "发布失败") }
            finally { publishing = false }
        }
    }

    /** 解码 → 缩放到长边 ≤1440 → 逐步降质至 ≤5MB */
    private fun readCompressed(ctx: Context, uri: Uri): ByteArray? = try {
        // The first pass reads only dimensions. The stream is opened again for the real decode
        // because decoding consumes it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        var ss = 1
        // Doubles the sample size until both sides fit within 1440. For 4000x3000: ss 1 gives
        // 4000, ss 2 gives 2000, ss 4 gives 1000x750, so it stops at 4. If the bounds could not be
        // read, ss stays 1.
        while (bounds.outWidth / ss > 1440 || bounds.outHeight / ss > 1440) ss *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = ss }
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        } ?: return null

        var quality = 88
        var out: ByteArray
        // Encodes at quality 88, 76, 64, 52 and 40, then stops when quality hits 28. That is at
        // most five passes, and the final output may still exceed 5 MB.
        do {
            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            out = bos.toByteArray()
            quality -= 12
        } while (out.size > 5 * 1024 * 1024 && quality > 30)

        bmp.recycle()
        out
    } catch (_: Exception) { null }

    /** 读取文件原始字节（视频用） */
    private fun readFileBytes(ctx: Context, uri: Uri): ByteArray? = try {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream(); val buf = ByteArray(64 * 1024)
            // Reads in 64 KB chunks only while the buffer is at or under the limit. At most
            // MAX_VIDEO_BYTES plus one chunk is held, and the caller's size check then rejects it.
            while (out.size() <= MAX_VIDEO_BYTES) { val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n) }
            out.toByteArray()
        }
    } catch (_: Exception) { null }

    /** 取视频时长（秒） */
    private fun readVideoDurationSec(ctx: Context, uri: Uri): Int {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(ctx, uri)
            // A missing or non-numeric duration yields 0 seconds. Integer division truncates, so
            // 59999 ms becomes 59.
            val ms = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L)
            mmr.release()
            (ms / 1000).toInt()
        } catch (_: Exception) { try { mmr.release() } catch (_: Exception) {}; 0 }
    }

    /** 抽首帧，缩放到长边 ≤720px，JPEG q82 */
    private fun readVideoThumb(ctx: Context, uri: Uri): ByteArray? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(ctx, uri)
            // Takes the sync frame closest to time 0. The retriever is released once the frame
            // bitmap is in hand.
            val bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            mmr.release()
            bmp?.let { b ->
                val maxSide = 720
                // Only shrinks, since scale is capped at 1. For 1920x1080, scale is 720/1920 =
                // 0.375, giving 720x405. coerceAtLeast keeps very thin frames at least 1 pixel
                // wide.
                val scale = minOf(1f, maxSide.toFloat() / maxOf(b.width, b.height))
                val scaled = if (scale < 1f)
                    Bitmap.createScaledBitmap(b,
                        (b.width * scale).toInt().coerceAtLeast(1),
                        (b.height * scale).toInt().coerceAtLeast(1),
                        true)
                else b
                val bos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 82, bos)
                // The identity check recycles a separate scaled copy without touching b, and b is
                // recycled once after it.
                if (scaled !== b) scaled.recycle()
                b.recycle()
                bos.toByteArray()
            }
        } catch (_: Exception) { try { mmr.release() } catch (_: Exception) {}; null }
    }

    // 点赞（乐观更新）
    fun toggleLike(m: Moment) {
        val token = token() ?: return
        // Optimistic: the flipped state shows at once. The server's likers list then replaces
        // likes, and on failure the moment as passed in is restored.
        val nowLiked = !m.liked
        replaceAll(m.copy(liked = nowLiked))
        viewModelScope.launch {
            try {
                val likers = ChatApiClient.likeMoment(token, m.id, nowLiked)
                replaceAll(m.copy(likes = likers, liked = nowLiked))
            } catch (e: Exception) {
                replaceAll(m)   // 回滚
                error = "操作失败: ${e.message}"
            }
        }
    }

    // 添加评论 / 回复
    fun addComment(m: Moment, text: String, replyToId: Int = 0,
                   onDone: (Boolean) -> Unit = {}) {
        val token = token() ?: return
        // Blank text is ignored without invoking onDone.
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                val comments = ChatApiClient.addMomentComment(
                    token, m.id, text.trim(), replyToId)
                // The server's comment list replaces comments. The other fields come from the
                // caller's snapshot m.
                replaceAll(m.copy(comments = comments)); onDone(true)
            } catch (e: Exception) { error = "评论失败: ${e.message}"; onDone(false) }
        }
    }

    fun deleteComment(m: Moment, cid: Int) {
        val token = token() ?: return
        viewModelScope.launch {
            try {
                val comments = ChatApiClient.deleteMomentComment(token, m.id, cid)
                replaceAll(m.copy(comments = comments))
            } catch (e: Exception) { error = "删除失败: ${e.message}" }
        }
    }

    // 删除动态
    fun deleteMoment(m: Moment, onDone: (Boolean) -> Unit = {}) {
        val token = token() ?: return
        viewModelScope.launch {
            try {
                ChatApiClient.deleteMoment(token, m.id)
                // Removed from both lists only after the server confirms the delete.
                feed.removeAll { it.id == m.id }
                userFeed.removeAll { it.id == m.id }
                onDone(true)
            } catch (e: Exception) { error = "删除失败: ${e.message}"; onDone(false) }
        }
    }

    /**
     * The main feed is searched first, so its copy wins when an id is in both lists.
     */
    fun findById(mid: Int): Moment? =
        feed.firstOrNull { it.id == mid } ?: userFeed.firstOrNull { it.id == mid }

    /** 拉取单条动态 */
    fun loadOne(mid: Int, onLoaded: (Moment?) -> Unit = {}) {
        val token = token() ?: return
        viewModelScope.launch {
            try {
                val m = ChatApiClient.fetchMoment(token, mid)
                // Inserted at the top if missing. replaceAll then refreshes any copy in either
                // list, including userFeed.
                if (feed.none { it.id == mid }) feed.add(0, m)
                replaceAll(m); onLoaded(m)
            } catch (e: Exception) { error = "加载失败: ${e.message}"; onLoaded(null) }
        }
    }

    /**
     * Replaces the first entry with a matching id in each list. An absent id is ignored, so this
     * never adds entries.
     */
    private fun replaceAll(m: Moment) {
        feed.indexOfFirst { it.id == m.id }.let { i -> if (i >= 0) feed[i] = m }
        userFeed.indexOfFirst { it.id == m.id }.let { i -> if (i >= 0) userFeed[i] = m }
    }

    companion object {
        /**
         * NS is the namespace argument passed to every ChatCrypto call in this class.
         */
        const val NS = 0
        private const val PAGE = 20
        private const val MAX_IMAGES = 9
        private const val MAX_VIDEO_BYTES = 100 * 1024 * 1024  // 100 MB

        /**
         * A single shared instance, created on first access.
         */
        val instance: MomentsViewModel by lazy { MomentsViewModel() }
    }
}

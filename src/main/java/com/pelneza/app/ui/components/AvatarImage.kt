/*
 * Draws a round avatar that loads a remote image once per URL into a shared in-memory cache. It
 * shows the name's first character until a bitmap is available, or for good if none ever is.
 */
package com.pelneza.app.ui.components

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Holds up to 64 decoded avatars keyed by full URL and shared by every AvatarImage; LruCache
 * counts entries here, not bytes.
 */
private val avatarCache = LruCache<String, ImageBitmap>(64)

/** 圆形头像：avatar 为服务器路径（如 /avatars/1.jpg）或完整 URL；无图或加载失败时显示名字首字。 */
@Composable
fun AvatarImage(
    avatar: String?,
    name: String,
    size: Dp,
    bg: Color = wxGreen.copy(alpha = 0.25f),
    fg: Color = wxGreen,
    modifier: Modifier = Modifier,
) {
    // Blank and literal "null" avatars mean no image. Anything not starting with http is a server
    // path, so "/avatars/1.jpg" becomes chatBaseUrl + "/avatars/1.jpg".
    val url = avatar?.takeIf { it.isNotBlank() && it != "null" }
        ?.let { if (it.startsWith("http")) it else AuthManager.chatBaseUrl + it }
    // Keyed on url, so a new URL resets the state, and a cache hit is shown on the first frame
    // without a load.
    var bitmap by remember(url) { mutableStateOf(url?.let { avatarCache.get(it) }) }
    LaunchedEffect(url) {
        if (url != null && bitmap == null) {
            // Download and decode run on the IO dispatcher; a read error or undecodable bytes give
            // null, so the initial stays and nothing is cached.
            bitmap = withContext(Dispatchers.IO) {
                runCatching { URL(url).readBytes() }.getOrNull()
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            }?.also { avatarCache.put(url, it) }
        }
    }
    Box(modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        val b = bitmap
        if (b != null) {
            Image(b, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The font size is 42% of the diameter, so 40.dp gives 16.8sp; an empty name shows
            // "?".
            Text(name.take(1).ifEmpty { "?" }, color = fg, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Medium)
        }
    }
}

package com.pelneza.app.ui.screens

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Calendar

// ════════════════════════════════════════════════════════════════════════
// + 号面板
// ════════════════════════════════════════════════════════════════════════

/**
 * + 号可扩展面板。
 *
 * 两行网格：
 *   相册 / 拍摄 / 视频通话 / 语音通话
 *   位置 / 语音输入 / 收藏 / 卡片
 */
@Composable
private fun PlusPanel(
    visible: Boolean,
    isMine: Boolean,
    onImagePicked: (Uri) -> Unit,
    onSendVoice: (String) -> Unit,
    onVideoCall: () -> Unit,
    onVoiceCall: () -> Unit,
    onLocation: () -> Unit,
    onContactCard: () -> Unit,
    onFavorite: () -> Unit,
    onCamera: () -> Unit
) {
    val context = LocalContext.current
    var plusPanelOpen by remember { mutableStateOf(false) }

    // ── 图片选择器 ──
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { onImagePicked(it); plusPanelOpen = false }
    }

    // ── 权限检查 ──
    val cameraPermission = arrayOf(android.Manifest.permission.CAMERA)
    val hasCameraPerm = cameraPermission.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    // initialOffsetY and targetOffsetY of { it } slide the panel by its full height, so it enters
    // and leaves from the bottom edge.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }, animationSpec = tween(250)) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }, animationSpec = tween(200)) + fadeOut()
    ) {
        val bgColor = if (useDarkTheme()) androidx.compose.ui.graphics.Color(0xFF1E1E1E) else androidx.compose.ui.graphics.Color(0xFFF7F7F7)
        val iconTint  = if (useDarkTheme()) androidx.compose.ui.graphics.Color(0xFFADA9A2) else androidx.compose.ui.graphics.Color(0xFF666666)
        val iconBg    = if (useDarkTheme()) androidx.compose.ui.graphics.Color(0xFF2A2A2A) else androidx.compose.ui.graphics.Color(0xFFEEEEEE)
        val textColor = if (useDarkTheme()) androidx.compose.ui.graphics.Color(0xFFAAAAAA) else androidx.compose.ui.graphics.Color(0xFF888888)

        // ── 用 Box 铺满整个屏幕宽度 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgColor)
                // 点击空白区域关闭面板
                .clickable {
                    plusPanelOpen = false
                }
                .padding(WindowInsets.navigationBars.asPaddingValues())
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // ── 左侧占位（我发的时隐藏） ──
            if (!isMine) {
                Spacer(modifier = Modifier.width(52.dp))
            }

            // ── 统一面板内容：两行图标 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {},
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
        // ── 第一行：相册 / 拍摄 / 视频通话 / 语音通话 ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PlusItem(Icons.Default.PhotoLibrary, "相册", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        // Cancelling the picker returns a null Uri, which the result callback
                        // ignores. onImagePicked only runs with a real image.
                        imagePicker.launch("image/*")
                    }
                    PlusItem(Icons.Default.PhotoCamera, "拍摄", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        // Without CAMERA granted, this opens the app's system settings page
                        // instead of requesting the permission in place.
                        if (hasCameraPerm) onCamera()
                        else {
                            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", context.packageName, null)))
                        }
                    }
                    PlusItem(Icons.Default.Videocam, "视频通话", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onVideoCall()
                    }
                    PlusItem(Icons.Default.Call, "语音通话", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onVoiceCall()
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // ── 第二行：位置 / 语音输入 / 收藏 / 卡片 ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PlusItem(Icons.Default.LocationOn, "位置", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onLocation()
                    }
                    PlusItem(Icons.Default.Mic, "语音输入", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onSendVoice("")
                    }
                    PlusItem(Icons.Default.Star, "收藏", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onFavorite()
                    }
                    PlusItem(Icons.Default.Person, "卡片", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        onContactCard()
                    }
                }
            }

            // ── 右侧占位（别人发的时隐藏） ──
            if (isMine) {
                Spacer(modifier = Modifier.width(52.dp))
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────
// 每个面板图标
// ─────────────────────────────────────────────────────────────────
@Composable
fun PlusItem(
    icon: ImageVector,
    label: String,
    iconTint: androidx.compose.ui.graphics.Color,
    tileBg: androidx.compose.ui.graphics.Color,
    labelColor: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // keeps the padded area tappable.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(58.dp).clip(RoundedCornerShape(14.dp)).background(tileBg),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's content description for accessibility.
            Icon(icon, label, Modifier.size(28.dp), tint = iconTint)
        }
        Spacer(Modifier.height(7.dp))
        Text(label, fontSize = 11.sp, color = labelColor)
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// 时间分隔符工具
// ═══════════════════════════════════════════════════════════════════════════════
fun shouldShowTime(prev: String?, cur: String): Boolean {
    // With no previous timestamp, as for the first message, the time is always shown.
    if (prev.isNullOrBlank()) return true
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        // Either timestamp failing to parse, or any exception below, also shows the time rather
        // than hiding it.
        val pT = fmt.parse(prev) ?: return true
        val cT = fmt.parse(cur) ?: return true
        val pC = Calendar.getInstance().apply { time = pT }
        val cC = Calendar.getInstance().apply { time = cT }
        // A separator shows when the day-of-year differs or the gap exceeds 3 * 60 * 1000 = 180000
        // ms. For example, 10:00:00 then 10:03:01 on the same day is 181000 ms, so the time is
        // shown; 10:03:00 is exactly 180000 ms, so it is not.
        pC.get(Calendar.DAY_OF_YEAR) != cC.get(Calendar.DAY_OF_YEAR) ||
            (cT.time - pT.time) > 3 * 60 * 1000
    } catch (_: Exception) { true }
}

/**
 * A blank input gives an empty string, and an unparseable input is returned unchanged, so callers
 * always get something to display.
 */
fun formatTime(time: String): String {
    if (time.isBlank()) return ""
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        val pT = fmt.parse(time) ?: return time
        val cal = Calendar.getInstance().apply { this.time = pT }
        val today = Calendar.getInstance()
        // Timestamps on today's day-of-year show only "HH:mm"; all others use the "M月d日 HH:mm"
        // pattern.
        val fmt2 = if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
            java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
        else java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.CHINA)
        fmt2.format(pT)
    } catch (_: Exception) { time }
}

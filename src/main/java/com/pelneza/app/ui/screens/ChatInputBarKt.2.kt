package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom panel of the chat input, as two rows of four actions. Every action goes to a caller's
 * callback; the only state kept here is whether the call dialog is open.
 */
@Composable
fun PlusPanel(
    darkMode: Boolean,
    privateMode: Boolean,
    isPrivate: Boolean,
    onPickImage: () -> Unit,
    onTakePhoto: () -> Unit,
    onPickFile: () -> Unit,
    onTogglePrivate: () -> Unit,
    onCall: (String) -> Unit,
    onGroupCall: () -> Unit = {},
    onSendLocation: () -> Unit = {},
    onSendContactCard: () -> Unit = {},
    onOpenFavorites: () -> Unit = {}
) {
    // Kept across recompositions but reset to closed once the panel leaves composition, so a
    // reopened panel never shows a stale dialog.
    var showCallMenu by remember { mutableStateOf(false) }
    val bg = if (darkMode) Color(0xFF191919) else Color(0xFFF7F7F7)
    val circleBg = if (darkMode) Color(0xFF2C2C2C) else Color.White
    val iconTint = if (darkMode) Color(0xFFC9C9C9) else Color(0xFF3B3B3B)
    // Labels use the same grey in both themes; only the private item overrides it.
    val labelColor = Color(0xFF7F7F7F)

    // spacedBy puts 20dp between the two rows, and SpaceEvenly spreads the four items in each row.
    Column(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Row 1: 照片 / 拍摄 / 位置 / 个人名片
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            PlusItem(Icons.Outlined.Photo, "照片", iconTint, circleBg, labelColor, onPickImage)
            PlusItem(Icons.Outlined.PhotoCamera, "拍摄", iconTint, circleBg, labelColor, onTakePhoto)
            PlusItem(Icons.Outlined.LocationOn, "位置", iconTint, circleBg, labelColor, onSendLocation)
            PlusItem(Icons.Outlined.ContactPage, "个人名片", iconTint, circleBg, labelColor, onSendContactCard)
        }
        // Row 2: 文件 / 收藏 / 视频通话(私聊) 或 群语音(群聊) / 私密
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            PlusItem(Icons.Outlined.InsertDriveFile, "文件", iconTint, circleBg, labelColor, onPickFile)
            PlusItem(Icons.Filled.StarBorder, "收藏", iconTint, circleBg, labelColor, onOpenFavorites)
            // In a private chat this slot opens a dialog instead of calling straight away, so the
            // user chooses audio or video; in a group chat onGroupCall fires at once with no
            // choice.
            if (isPrivate) {
                PlusItem(Icons.Filled.Videocam, "视频通话", iconTint, circleBg, labelColor, { showCallMenu = true })
            } else {
                PlusItem(Icons.Outlined.Groups, "群语音", iconTint, circleBg, labelColor, onGroupCall)
            }
            // The panel only reflects privateMode as passed in. When it is on, the item shows a
            // filled lock, the label reads "私密中", and the icon and label turn blue on an 18% alpha
            // blue circle.
            val privateColor = if (privateMode) Color(0xFF3B82F6) else iconTint
            PlusItem(
                if (privateMode) Icons.Filled.Lock else Icons.Outlined.Lock,
                if (privateMode) "私密中" else "私密",
                privateColor,
                if (privateMode) privateColor.copy(alpha = 0.18f) else circleBg,
                if (privateMode) privateColor else labelColor,
                onTogglePrivate
            )
        }
    }
    // Call menu dialog
    if (showCallMenu) {
        // Drawn outside the Column so it is not laid out in the grid. Each choice calls onCall
        // with "audio" or "video" and then closes the dialog; a back press or outside tap closes
        // it without calling.
        AlertDialog(
            onDismissRequest = { showCallMenu = false },
            confirmButton = {
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top) {
                    // 语音通话
                    Column(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .clickable { onCall("audio"); showCallMenu = false }
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A 32dp corner radius on a 64dp box makes a full circle, because the
                        // radius is half the side.
                        Box(
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(32.dp))
                                .background(Color(0xFF07C160).copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Call, contentDescription = "语音通话",
                                modifier = Modifier.size(30.dp), tint = Color(0xFF07C160))
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("语音通话", color = Color(0xFF888888), fontSize = 12.sp)
                    }
                    // 视频通话
                    Column(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .clickable { onCall("video"); showCallMenu = false }
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(32.dp))
                                .background(Color(0xFF3B82F6).copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Videocam, contentDescription = "视频通话",
                                modifier = Modifier.size(30.dp), tint = Color(0xFF07C160))
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("视频通话", color = Color(0xFF888888), fontSize = 12.sp)
                    }
                }
            },
            dismissButton = {},
            title = null,
            text = null,
        )
    }
}

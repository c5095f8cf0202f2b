/*
 * Runs a scan screen that opens the camera scanner as soon as it is shown, and lets the user
 * rescan or pick a gallery image instead. Camera results and decoded gallery images both go
 * through handleScanResult. That function either looks up a user and shows ScanProfileDialog,
 * opens an http(s) link, or copies the text to the clipboard. ScanScreen owns three pieces of
 * state: the user card, the searching flag and the on-screen message. It passes them to
 * handleScanResult as setter lambdas, so results arriving later from callbacks still update the
 * screen.
 */
package com.pelneza.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.viewmodel.ChatViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay

@Composable
fun ScanScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // A non-null value shows ScanProfileDialog, and dismissing the dialog sets it back to null.
    var cardUser by remember { mutableStateOf<Friend?>(null) }
    var searching by remember { mutableStateOf(false) }
    // This is the in-screen message overlay drawn at the bottom of this screen, separate from the
    // system Toast that copyText shows.
    var toast by remember { mutableStateOf<String?>(null) }

    // When the scan is cancelled, contents is null, and handleScanResult returns at once on null
    // or blank text.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        handleScanResult(viewModel, context, { searching = it }, { cardUser = it }, { toast = it }, result?.contents)
    }

    // 相册图片：先解出二维码文字，再与扫码结果同样处理
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The result is null if the stream cannot be opened or the file does not decode as a
        // bitmap, because the safe calls then skip decodeQr; it is also null when no code is
        // found.
        val text = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let(::decodeQr)
        if (text == null) toast = "未识别到二维码" else handleScanResult(viewModel, context, { searching = it }, { cardUser = it }, { toast = it }, text)
    }

    // The Unit key runs this once when the screen enters composition, so the scanner opens right
    // away and does not reopen on recomposition.
    LaunchedEffect(Unit) { launchScan(launcher) }

    Column(Modifier.fillMaxSize().background(Color(0xFF1A1A1A))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回", Modifier.clip(RoundedCornerShape(6.dp))
                .clickable { onBack() }.padding(horizontal = 8.dp, vertical = 2.dp).size(20.dp), tint = Color.White)
            Spacer(Modifier.weight(1f))
            Text("扫一扫", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // This roughly offsets the back icon's width (20 dp plus 16 dp of horizontal padding),
            // so the title sits near the centre between the two weighted spacers.
            Spacer(Modifier.width(40.dp))
        }
        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth().padding(horizontal = 60.dp).aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp)).background(Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize().padding(6.dp)) {
                // Each corner bracket arm is 18% of the shorter side; for example, a 300 px canvas
                // gives 54 px arms.
                val s = size.minDimension * 0.18f
                val stroke = wxGreen
                // Stroke width is in raw pixels, not dp, so it looks thinner on denser screens.
                val w = 6f
                // Each pair of lines starts at one corner and draws its horizontal and vertical
                // arm, forming four L-shaped brackets.
                drawLine(stroke, Offset(0f, 0f), Offset(s, 0f), w, StrokeCap.Round)
                drawLine(stroke, Offset(0f, 0f), Offset(0f, s), w, StrokeCap.Round)
                drawLine(stroke, Offset(size.width, 0f), Offset(size.width - s, 0f), w, StrokeCap.Round)
                drawLine(stroke, Offset(size.width, 0f), Offset(size.width, s), w, StrokeCap.Round)
                drawLine(stroke, Offset(0f, size.height), Offset(s, size.height), w, StrokeCap.Round)
                drawLine(stroke, Offset(0f, size.height), Offset(0f, size.height - s), w, StrokeCap.Round)
                drawLine(stroke, Offset(size.width, size.height), Offset(size.width - s, size.height), w, StrokeCap.Round)
                drawLine(stroke, Offset(size.width, size.height), Offset(size.width, size.height - s), w, StrokeCap.Round)
            }
            Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(40.dp), tint = Color(0x66FFFFFF))
        }
        Spacer(Modifier.height(18.dp))
        Text("对准二维码 / 条形码，即可自动识别", Modifier.fillMaxWidth(),
            color = Color(0xFFB0B0B0), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Reopens the scanner with the same options, for example after the user cancelled or
            // after a result was handled.
            Text("重新扫描", Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x33FFFFFF))
                .clickable { launchScan(launcher) }.padding(horizontal = 26.dp, vertical = 10.dp),
                color = Color.White, fontSize = 15.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The MIME filter limits the picker to images; the chosen uri goes to the picker callback
        // above.
        Text("从相册选取二维码", Modifier.fillMaxWidth().clickable { picker.launch("image/*") }.padding(8.dp),
            color = wxGreen, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.weight(1f))
    }

    // 搜索用户时的加载遮罩
    if (searching) {
        // This is drawn after the Column, so it covers the whole screen while a searchUsers
        // request is pending.
        Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = wxGreen)
        }
    }
    cardUser?.let { user ->
        ScanProfileDialog(user, viewModel, onDismiss = { cardUser = null }) { toast = it }
    }

    toast?.let { msg ->
        Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
            Text(msg, Modifier.clip(RoundedCornerShape(18.dp)).background(Color(0xCC000000))
                .padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 14.sp)
        }
        // Keyed by the message, so a new, different text restarts the two-second timer; setting
        // the same text again keeps the running timer.
        LaunchedEffect(msg) {
            delay(2000)
            toast = null
        }
    }
}

/**
 * Sorts scanned text into three cases: a "cai:add:" prefix triggers a user search, an http or
 * https prefix opens a viewer, and anything else is copied. Blank input and an empty username
 * after the prefix do nothing.
 */
internal fun handleScanResult(
    viewModel: ChatViewModel,
    context: Context,
    setSearching: (Boolean) -> Unit,
    setCard: (Friend?) -> Unit,
    setToast: (String?) -> Unit,
    contents: String?
) {
    // Null becomes an empty string here, so the single emptiness check covers both null and
    // whitespace-only scans.
    val text = contents?.trim().orEmpty()
    if (text.isEmpty()) return

    // The prefix match ignores case; for example, " CAI:ADD: alice " is trimmed, and after the
    // prefix is cut off and trimmed again it yields "alice".
    if (text.startsWith("cai:add:", ignoreCase = true)) {
        val uname = text.substring("cai:add:".length).trim()
        if (uname.isEmpty()) return
        setSearching(true)
        viewModel.searchUsers(uname) { results ->
            setSearching(false)
            // A case-insensitive exact username match is preferred; otherwise the first result is
            // shown, so a search for "alice" that returns only "alice2" still opens alice2's card.
            val user = results.firstOrNull { it.username.equals(uname, ignoreCase = true) }
                ?: results.firstOrNull()
            if (user != null) setCard(user) else setToast("未找到用户：$uname")
        }
    } else if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
        // If no app can handle the link, startActivity throws, and the link is copied instead.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
        } catch (e: Exception) {
            copyText(context, text)
        }
    } else {
        copyText(context, text)
    }
}

/** 解出图片中的二维码/条形码文字，无码时为 null。 */
internal fun decodeQr(bmp: Bitmap): String? = try {
    // getPixels fills the array row by row with the stride equal to the width. RGBLuminanceSource
    // converts those colour ints to brightness, and HybridBinarizer turns that into black and
    // white for the reader. Any exception, including the one thrown when no code is found, becomes
    // null.
    val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
} catch (e: Exception) { null }

/**
 * Options are rebuilt on each launch, so the first automatic scan and the rescan button behave the
 * same.
 */
private fun launchScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    val opts = ScanOptions().apply {
        // Only these three formats are decoded by the camera scanner, while decodeQr for gallery
        // images tries every format MultiFormatReader supports.
        setDesiredBarcodeFormats("QR_CODE", "CODE_128", "EAN_13")
        setPrompt("将二维码放入框内，即可自动扫描")
        setBeepEnabled(false)
        setCaptureActivity(PortraitCaptureActivity::class.java)
        setOrientationLocked(true)
    }
    launcher.launch(opts)
}

@Composable
private fun ScanProfileDialog(user: Friend, viewModel: ChatViewModel, onDismiss: () -> Unit, onToast: (String) -> Unit) {
    // This is recomputed on every recomposition and compares usernames exactly, unlike the
    // case-insensitive match used when picking the search result.
    val isFriend = viewModel.friends.any { it.username == user.username }
    // 仅记录本次对话框内是否已成功发送好友申请
    var sent by remember(user.username) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {},
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarImage(user.avatar, user.displayName, 52.dp)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(user.displayName, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(3.dp))
                    Text("微信号: ${user.username}", color = Color(0xFF999999), fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            when {
                // Friend status is checked before the sent flag, so an existing friend never shows
                // the request button.
                isFriend -> Text("已经是好友", color = Color(0xFF999999), fontSize = 14.sp)
                sent -> Text("已发送申请", color = Color(0xFF999999), fontSize = 14.sp)
                else -> TextButton(onClick = {
                    viewModel.sendFriendRequest(user.username) { ok, msg ->
                        onToast(msg); if (ok) sent = true
                    }
                }) { Text("添加好友") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("返回") } }
    )
}

private fun copyText(context: Context, text: String) {
    try {
        // Any failure, including a failed cast or clipboard call, falls through to showing the
        // text alone without copying it.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("scan", text))
        // The whole scanned text is shown after the label, however long it is.
        Toast.makeText(context, "已复制：$text", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

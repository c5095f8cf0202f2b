/*
 * Holds the chat input bar's actions that live outside its composable: thin getters and setters
 * over MutableState holders, clipboard image paste, camera capture, sending the user's contact
 * card as an image, starting and cancelling voice recording, and the plus panel of attachment
 * shortcuts. The caller owns every state holder and launcher and passes them in, so these
 * functions only read and write shared state, and Compose recomposes whatever observes it.
 * Recording state is spread over recorder, file, start-time and flag holders that startRecording
 * fills together and cancelRecording clears, with a non-null recorder marking a live recording.
 * Camera capture and the contact card both write into the cache directory and expose the file
 * through a FileProvider uri under the package name plus ".fileprovider" authority.
 */
package com.pelneza.app.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
 * Each accessor pair below only reads or writes .value of the holder it is handed and keeps
 * nothing itself, so a getter and setter agree only when both are given the same holder.
 */
private fun isEmojiOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEmojiOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isAttachOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAttachOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isVoiceMode(state: MutableState<Boolean>): Boolean = state.value

fun setVoiceMode(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isSending(state: MutableState<Boolean>): Boolean = state.value

fun setSending(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

fun isRecording(state: MutableState<Boolean>): Boolean = state.value

fun setRecording(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

fun isCancelling(state: MutableState<Boolean>): Boolean = state.value

fun setCancelling(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Holds the epoch milliseconds taken by startRecording, so the current time minus this value is
 * the elapsed length, e.g. a start of 10 000 read at 13 500 gives 3 500 ms.
 */
internal fun readRecordStartMillis(state: MutableState<Long>): Long = state.value

private fun setRecordStartMillis(state: MutableState<Long>, v: Long) {
    state.value = v
}

/**
 * A non-null recorder means a recording is live: startRecording returns early on it and
 * cancelRecording clears it before stopping.
 */
internal fun readRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value

fun setRecorder(state: MutableState<MediaRecorder?>, v: MediaRecorder?) {
    state.value = v
}

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun setErrorMessage(state: MutableState<String?>, v: String?) {
    state.value = v
}

internal fun readRecordFile(state: MutableState<File?>): File? = state.value

fun setRecordFile(state: MutableState<File?>, v: File?) {
    state.value = v
}

private fun readDragOffset(state: MutableState<Float>): Float = state.value

private fun setDragOffset(state: MutableState<Float>, v: Float) {
    state.value = v
}

private fun readAttachedUri(state: MutableState<Uri?>): Uri? = state.value

private fun readCardBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

fun isPreviewOpen(state: MutableState<Boolean>): Boolean = state.value

fun setPreviewOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readPreviewBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun readPastedUri(state: MutableState<Uri?>): Uri? = state.value

private fun setPastedUri(state: MutableState<Uri?>, v: Uri?) {
    state.value = v
}

private fun readPastedBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun setPastedBitmap(state: MutableState<Bitmap?>, v: Bitmap?) {
    state.value = v
}

private fun readCameraUri(state: MutableState<Uri?>): Uri? = state.value

private fun setCameraUri(state: MutableState<Uri?>, v: Uri?) {
    state.value = v
}

// Picks the first image item on the clipboard and stores its uri and decoded bitmap.
fun onPasteFromClipboard(ctx: Context,
                          pastedUri: MutableState<Uri?>,
                          pastedBitmap: MutableState<Bitmap?>) {
    // Any exception from the clipboard service or the content resolver is swallowed and leaves
    // both holders as they were.
    try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard returns without touching state.
        val clip = cm.primaryClip ?: return
        for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i)
            // Items with no uri, such as plain text, are skipped.
            val uri = item.uri ?: continue
            // A failed or unknown type lookup falls back to a value that never passes the image
            // check, so the item is skipped.
            val mime = runCatching { ctx.contentResolver.getType(uri) }.getOrNull() ?: ""
            if (mime.startsWith("image/")) {
                // Decoding runs on the calling thread; a stream that can't be opened or decoded
                // yields null, and then neither holder is set.
                val bmp = runCatching {
                    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
                if (bmp != null) {
                    setPastedUri(pastedUri, uri)
                    setPastedBitmap(pastedBitmap, bmp)
                }
                // The loop stops at the first image item even when its decode failed, so a later
                // image on the same clip is never tried.
                break
            }
        }
    } catch (_: Exception) {}
}

/**
 * Without camera permission this only requests it and returns without opening the camera; any
 * retry after the grant depends on the permission launcher's result handling.
 */
private fun takePhoto(ctx: Context,
               permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
               cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
               cameraUri: MutableState<Uri?>,
               errorMessage: MutableState<String?>) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        return
    }
    // The timestamp gives each capture its own cache file, and the uri is stored before launching
    // so the caller's result handling can read back where the photo was written.
    val f = File(ctx.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    setCameraUri(cameraUri, uri)
    try {
        // A launch failure, for instance when no activity can take the capture request, is
        // reported through errorMessage while cameraUri stays set.
        cameraLauncher.launch(uri)
    } catch (e: Exception) {
        setErrorMessage(errorMessage, "无法打开相机: ${e.message}")
    }
}

/**
 * Sends a card for the logged-in account, using the nickname when it is present and not blank and
 * the username otherwise; with no username it only shows a toast and sends nothing.
 */
internal fun sendMyContactCard(ctx: Context, scope: CoroutineScope, vm: ChatViewModel, darkMode: Boolean) {
    val username = AuthManager.username
    if (username.isNullOrBlank()) {
        Toast.makeText(ctx, "未获取到账号信息", Toast.LENGTH_SHORT).show()
        return
    }
    val realName = AuthManager.nickname?.takeIf { it.isNotBlank() } ?: username
    // The bitmap is built on Dispatchers.Default; the null check, toasts and file work after
    // withContext resume on the scope's own dispatcher, which must be able to show toasts.
    scope.launch {
        val bmp = withContext(Dispatchers.Default) {
            buildContactCardBitmapAsync(realName, username, darkMode)
        }
        if (bmp == null) {
            Toast.makeText(ctx, "名片生成失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Each card gets a timestamped cache file that nothing here deletes; PNG is lossless, so
        // the quality value of 100 has no effect.
        val f = File(ctx.cacheDir, "card_${System.currentTimeMillis()}.png")
        try {
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Toast.makeText(ctx, "名片保存失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        try {
            // getUriForFile throws IllegalArgumentException when the cache directory isn't among
            // the provider's paths; that and any exception from the send both end in the last
            // toast.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            vm.sendImageFromUri(ctx, uri, true)
        } catch (e: Exception) {
            Toast.makeText(ctx, "名片发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Returns at once when a recorder is already held, so repeated presses can't start a second
 * recorder over the first.
 */
fun startRecording(ctx: Context,
                    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                    recorder: MutableState<MediaRecorder?>,
                    recordFile: MutableState<File?>,
                    recordStartMillis: MutableState<Long>,
                    isRecording: MutableState<Boolean>,
                    errorMessage: MutableState<String?>) {
    if (readRecorder(recorder) != null) return
    // Without microphone permission it only asks for it and returns, leaving all recording state
    // untouched.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        return
    }
    try {
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // MediaRecorder(Context) exists from API 31; older releases use the deprecated no-argument
        // constructor.
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
        // The source must be set before the output format and the encoder after it, with every
        // setting made before prepare and start, or MediaRecorder throws IllegalStateException.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono AAC at 44.1 kHz and 64 000 bits per second comes to about 8 000 bytes of audio per
        // second, roughly 480 KB for a minute.
        r.setAudioSamplingRate(44100)
        r.setAudioEncodingBitRate(64000)
        r.setAudioChannels(1)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
        // State is written only after start succeeds, so a failure leaves the recorder holder null
        // and the next call may try again.
        setRecorder(recorder, r)
        setRecordFile(recordFile, f)
        setRecordStartMillis(recordStartMillis, System.currentTimeMillis())
        setRecording(isRecording, true)
        setErrorMessage(errorMessage, null)
    } catch (e: Exception) {
        setErrorMessage(errorMessage, "录音失败: ${e.message}")
    }
}

// Stops and discards the current recording, deleting its file.
fun cancelRecording(isRecording: MutableState<Boolean>,
                     isCancelling: MutableState<Boolean>,
                     recorder: MutableState<MediaRecorder?>,
                     recordFile: MutableState<File?>) {
    // Both flags are cleared first, even when no recorder is held, so the UI leaves the recording
    // and cancel states in every case.
    setRecording(isRecording, false)
    setCancelling(isCancelling, false)
    val r = readRecorder(recorder) ?: return
    // The holder is cleared before stop so an exception from stop or release can't leave a dead
    // recorder blocking startRecording's early return.
    setRecorder(recorder, null)
    // stop throws when the recorder is stopped too soon after start to have written data; the
    // exception is ignored since the file is thrown away anyway.
    try { r.stop() } catch (_: Exception) {}
    try { r.release() } catch (_: Exception) {}
    try {
        // A null file is skipped, and the holder is cleared so no later step picks up the deleted
        // path.
        readRecordFile(recordFile)?.delete()
        setRecordFile(recordFile, null)
    } catch (_: Exception) {}
}

/**
 * Lays out the attachment grid as two rows of four items and keeps showCallMenu as local
 * remembered state that only the call picker uses. Most items forward straight to caller
 * callbacks, with the last four parameters defaulting to no-ops so callers can omit them.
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
    var showCallMenu by remember { mutableStateOf(false) }
    // Panel background, item circle and icon tint switch with darkMode, while labels keep one grey
    // in both themes.
    val bg = if (darkMode) Color(0xFF191919) else Color(0xFFF7F7F7)
    val circleBg = if (darkMode) Color(0xFF2C2C2C) else Color.White
    val iconTint = if (darkMode) Color(0xFFC9C9C9) else Color(0xFF3B3B3B)
    val labelColor = Color(0xFF7F7F7F)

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
            // In a one-to-one chat this slot opens the local call picker instead of calling out,
            // so onCall only ever fires from the dialog.
            if (isPrivate) {
                PlusItem(Icons.Filled.Videocam, "视频通话", iconTint, circleBg, labelColor, { showCallMenu = true })
            } else {
                PlusItem(Icons.Outlined.Groups, "群语音", iconTint, circleBg, labelColor, onGroupCall)
            }
            // With privateMode on, the lock item switches to the filled icon and the alternate
            // label, tints icon and label blue, and fills its circle with the same blue at 18%
            // alpha instead of the usual background.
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
        // Both choices sit in the confirmButton slot; each passes "audio" or "video" to onCall and
        // then closes the menu, while a dismiss request closes it without any call.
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
                        // A 64 dp box clipped with a 32 dp corner radius becomes a full circle.
                        Box(
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(32.dp))
                                .background(wxGreen.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Call, contentDescription = "语音通话",
                                modifier = Modifier.size(30.dp), tint = wxGreen)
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
                                modifier = Modifier.size(30.dp), tint = wxGreen)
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

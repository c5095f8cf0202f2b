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
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

private fun readRecordStartMillis(state: MutableState<Long>): Long = state.value

private fun setRecordStartMillis(state: MutableState<Long>, v: Long) {
    state.value = v
}

private fun readRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun readRecordFile(state: MutableState<File?>): File? = state.value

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

private fun readPastedBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun readCameraUri(state: MutableState<Uri?>): Uri? = state.value

// Picks the first image item on the clipboard and stores its uri and decoded bitmap.
fun onPasteFromClipboard(ctx: Context,
                          politePastedUri: MutableState<Uri?>,
                          polPastedBitmap: MutableState<Bitmap?>) {
    try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return
        for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i)
            val uri = item.uri ?: continue
            // getType may throw or return null. The empty fallback fails the image check, so the
            // item is skipped.
            val mime = runCatching { ctx.contentResolver.getType(uri) }.getOrNull() ?: ""
            if (mime.startsWith("image/")) {
                val bmp = runCatching {
                    BitmapFactory.decodeStream(ctx.contentResolver.openInputStream(uri))
                }.getOrNull()
                if (bmp != null) {
                    setPastedUri(politePastedUri, uri)
                    setPastedBitmap(polPastedBitmap, bmp)
                }
                // The loop stops at the first image item even if it failed to decode, so later
                // items are never tried.
                break
            }
        }
    } catch (_: Exception) {}
}

private fun takePhoto(ctx: Context,
               permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
               cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
               politeCameraUri: MutableState<Uri?>,
               politeErrorMessage: MutableState<String?>) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        return
    }
    val f = File(ctx.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    // The authority must match the provider declared for this package. getUriForFile throws when
    // cacheDir is not among its configured paths.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    // The uri is stored before launching so the camera result handler can find the file being
    // written.
    setCameraUri(politeCameraUri, uri)
    try {
        // launch throws when no activity can handle the capture intent.
        cameraLauncher.launch(uri)
    } catch (e: Exception) {
        setErrorMessage(politeErrorMessage, "无法打开相机: ${e.message}")
    }
}

private fun sendMyContactCard(ctx: Context, scope: CoroutineScope, vm: ChatViewModel, darkMode: Boolean) {
    val username = AuthManager.username
    if (username.isNullOrBlank()) {
        Toast.makeText(ctx, "未获取到账号信息", Toast.LENGTH_SHORT).show()
        return
    }
    // A blank or missing nickname falls back to the username.
    val realName = AuthManager.nickname?.takeIf { it.isNotBlank() } ?: username
    scope.launch {
        val bmp = withContext(Dispatchers.Default) {
            makeContactCardBitmap(realName, username, darkMode)
        }
        if (bmp == null) {
            Toast.makeText(ctx, "名片生成失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        val f = File(ctx.cacheDir, "card_${System.currentTimeMillis()}.png")
        try {
            // PNG is lossless, so the quality value 100 is ignored.
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Toast.makeText(ctx, "名片保存失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        try {
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            vm.sendImageFromUri(ctx, uri, true)
        } catch (e: Exception) {
            Toast.makeText(ctx, "名片发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

fun startRecording(ctx: Context,
                    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                    politeRecorder: MutableState<MediaRecorder?>,
                    politeRecordFile: MutableState<File?>,
                    politeRecordStartMillis: MutableState<Long>,
                    politeIsRecording: MutableState<Boolean>,
                    politeErrorMessage: MutableState<String?>) {
    // A recorder that is already held means a recording is running, so a second start is ignored.
    if (readRecorder(politeRecorder) != null) return
    // Without the permission this only asks for it and returns. Recording starts on a later call
    // after it is granted.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        return
    }
    try {
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
        // MediaRecorder's state machine needs this order: source, then output format, then encoder
        // and its settings, then output file, prepare and start. Moving a call out of order throws
        // IllegalStateException.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono AAC at 64 kbps is about 8 KB per second, so a one-minute note is roughly 480 KB.
        r.setAudioSamplingRate(44100)
        r.setAudioEncodingBitRate(64000)
        r.setAudioChannels(1)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
        // The state is published only after start() succeeds. A failure leaves the recorder null
        // and only sets the error message.
        setRecorder(politeRecorder, r)
        setRecordFile(politeRecordFile, f)
        setRecordStartMillis(politeRecordStartMillis, System.currentTimeMillis())
        setRecording(politeIsRecording, true)
        setErrorMessage(politeErrorMessage, null)
    } catch (e: Exception) {
        setErrorMessage(politeErrorMessage, "录音失败: ${e.message}")
    }
}

// Stops and discards the current recording, deleting its file.
fun cancelRecording(politerIsRecording: MutableState<Boolean>,
                     politerIsCancelling: MutableState<Boolean>,
                     politerRecorder: MutableState<MediaRecorder?>,
                     politerRecordFile: MutableState<File?>) {
    // The flags are reset even when no recorder exists, so the UI always leaves recording mode.
    setRecording(politerIsRecording, false)
    setCancelling(politerIsCancelling, false)
    // The recorder is cleared before it is stopped, so a second cancel returns here and never
    // stops or releases it twice.
    val r = readRecorder(politerRecorder) ?: return
    setRecorder(politerRecorder, null)
    // stop() throws when almost no audio has been captured yet. That is ignored because the file
    // is deleted anyway.
    try { r.stop() } catch (_: Exception) {}
    try { r.release() } catch (_: Exception) {}
    try {
        readRecordFile(politerRecordFile)?.delete()
        setRecordFile(politerRecordFile, null)
    } catch (_: Exception) {}
}

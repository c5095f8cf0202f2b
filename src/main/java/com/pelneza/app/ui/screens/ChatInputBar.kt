/*
 * Builds the chat composer: a Compose row that switches between a hosted EditText and a
 * press-and-hold voice button, with emoji, attachment and favorites surfaces opening beneath it.
 * The typed text lives in ChatViewModel.inputText. The EditText pushes every edit through
 * updateInput, and its update block copies the model value back, so other controls edit the text
 * only through the view model. Media arrives through activity-result launchers. Videos and files
 * are sent straight away, while images go to an editor, then to a preview dialog that calls
 * sendImageFromUri. Voice capture writes an AAC file to cacheDir while a LaunchedEffect samples
 * its amplitude for the popup meter, and small helpers at the end decide when and how message
 * timestamps are shown.
 */
package com.pelneza.app.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import com.pelneza.app.ui.theme.wxDarkCard
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxTrack
import com.pelneza.app.util.ChatFavorites
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Calendar

/**
 * Keeps all composer state locally. Only emojiOpen and plusOpen use rememberSaveable and so
 * survive a configuration change; every other flag here, including the recorder reference and
 * pending images, starts fresh when the composable is recreated.
 */
@Composable
fun ChatInputBar(
    viewModel: ChatViewModel,
    goldColor: Color,
    darkMode: Boolean,
    textColor: Color = Color(0xFF111111),
    onCall: (String) -> Unit = {},         // 发起通话，参数为通话类型
    onGroupCall: () -> Unit = {},          // 群通话
    onSendLocation: () -> Unit = {}        // 发送位置
) {
    // Snapshot of the text taken at this composition; the send button, the emoji append and the
    // favorites entry all act on this value rather than re-reading the view model.
    val inputText = viewModel.inputText
    val barBg = if (darkMode) wxDarkCard else Color(0xFFF5F5F5)
    val textCol = if (darkMode) Color(0xFFD8D8D8) else Color(0xFF1A1A1A)
    val context = LocalContext.current
    // May be null when no keyboard controller is available, which is why every use goes through
    // kb?.hide().
    val kb = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Seeded from the view model only on first composition; after that each toggle writes the new
    // value back with setVoiceMode so both sides agree.
    var voiceMode by remember { mutableStateOf(viewModel.currentGroupVoiceMode) }
    var emojiOpen by rememberSaveable { mutableStateOf(false) }
    var plusOpen by rememberSaveable { mutableStateOf(false) }
    var favoritesOpen by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    var isCanceling by remember { mutableStateOf(false) }
    // Wall-clock millis at recorder start, used both for the 500 ms minimum-length check and for
    // the whole-second duration sent with the voice message.
    var recordStartTime by remember { mutableStateOf(0L) }
    // Held in state so a new press can stop and release any recorder still referenced, and so the
    // amplitude loop can poll the current one.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recordError by remember { mutableStateOf<String?>(null) }
    // Assigned the output file each time a recording starts successfully.
    var recordFile by remember { mutableStateOf<File?>(null) }
    // 实时录音电平 0..100（用于音量条）
    var recordLevel by remember { mutableStateOf(0f) }
    // Keyed on panelsDismissed, so any change to that value closes both panels; the effect also
    // runs on first composition, closing any panel that rememberSaveable restored.
    LaunchedEffect(viewModel.panelsDismissed) { emojiOpen = false; plusOpen = false }

    // 录音音量采样（录音中每 100ms 读一次 maxAmplitude 驱动音量条）
    LaunchedEffect(isRecording) {
        // The effect restarts whenever isRecording flips. While it is true this loop polls every
        // 100 ms; when it turns false the old run is cancelled and the new run skips the loop and
        // resets the level.
        while (isRecording) {
            val r = recorder
            if (r != null) {
                // maxAmplitude reports the peak since the previous call, so each sample covers
                // roughly the last 100 ms; a recorder in the wrong state throws, and that is read
                // as silence.
                val amp = try { r.maxAmplitude } catch (_: Exception) { 0 }
                // 归一化 0..100（开方让小声音也有起伏）
                val norm = (sqrt((amp / 32767f).coerceIn(0f, 1f)) * 100f).coerceIn(0f, 100f)
                recordLevel = norm
            }
            delay(100)
        }
        // Clears the meter so the next recording's overlay starts with no lit bars.
        if (!isRecording) recordLevel = 0f
    }


    // 录音浮层（录音中或取消态时显示：麦克风 + 随音量起伏的条；上滑取消显示取消态）
    if (isRecording || isCanceling) {
        // The popup has no dismiss action of its own; it disappears only when the press gesture
        // clears both isRecording and isCanceling.
        Popup(
            alignment = Alignment.Center,
            properties = PopupProperties(focusable = false),
            onDismissRequest = {}
        ) {
            Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.size(160.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isCanceling) Color(0xFFC4302B) else Color(0xFF4C4C4C)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    if (isCanceling) {
                        // 取消态：白 X + 白字
                        Icon(Icons.Filled.Close, "取消发送", Modifier.size(48.dp), Color.White)
                        Spacer(Modifier.height(14.dp))
                        Text("松开手指，取消发送", color = Color.White, fontSize = 12.sp)
                    } else {
                        // 录音态：白色麦克风 + 随电平起伏的白条
                        Icon(Icons.Filled.Mic, null, Modifier.size(46.dp), Color.White)
                        Spacer(Modifier.height(14.dp))
                        // Maps the 0..100 level to 0..10 lit bars, for example 47 becomes 4.7 and
                        // then 4, and 100 lights all ten.
                        val level = (recordLevel / 100f * 10).toInt().coerceIn(0, 10)
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                            for (i in 0 until 10) {
                                // Lit bars are 18 dp tall and unlit ones 6 dp, which gives the
                                // meter its rise and fall.
                                val h = if (i < level) (6 + 12).dp else 6.dp
                                Box(Modifier.width(4.dp).height(h).clip(RoundedCornerShape(2.dp)).background(if (i < level) Color.White else Color(0x66FFFFFF)))
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        Text("手指上滑，取消发送", color = Color(0xFFDDDDDD), fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // This launcher is shared by the camera and microphone requests. Only a refused camera request
    // produces a message, so a microphone result (which has no camera entry) is silent.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.CAMERA] == false) {
            // recordError is drawn only under the hold-to-talk label, so this message appears in
            // that spot.
            recordError = "未获得相机权限"
        }
    }

    // The preview dialog is shown only while both pendingImageBitmap and pendingImageUri are
    // non-null, and every way out of it clears both.
    var pendingImageUri by remember { mutableStateOf<Uri?>(null) }
    var pendingImageBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Original-quality flag passed to sendImageFromUri; reset to false for each newly edited image
    // and toggled by the checkbox row.
    var pendingOriginal by remember { mutableStateOf(false) }
    // A non-null value opens ImageEditorScreen; the gallery and camera results land here through
    // loadImagePreview.
    var editingBmp by remember { mutableStateOf<Bitmap?>(null) }
    // 粘贴的图片
    var pastedImageUri by remember { mutableStateOf<Uri?>(null) }
    // Set only by the paste menu handler; the thumbnail and the send button both require this and
    // pastedImageUri to be non-null together.
    var pastedImageBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // 相册：视频直接发送，图片进入编辑
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        // getType may throw or return null; both cases fall through to the image branch because
        // the null becomes an empty string.
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        if ((mime ?: "").startsWith("video/")) {
            // Videos skip the editor and preview and go straight to the view model.
            viewModel.sendVideoFromUri(context, uri)
        } else {
            // On success the decoded bitmap is put in editingBmp, which opens the editor; on
            // failure the message is shown as a toast.
            viewModel.loadImagePreview(context, uri,
                { editingBmp = it },
                { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() })
        }
    }

    // Remembered across the camera activity so the result callback knows which file TakePicture
    // wrote into.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            cameraUri?.let { uri ->
                viewModel.loadImagePreview(context, uri,
                    { editingBmp = it },
                    { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() })
            }
        }
        // Cleared after every result, successful or not, so a stale Uri is never reused by a later
        // capture.
        cameraUri = null
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // GetContent yields null on cancel, which is handled above; any chosen file is sent
        // without preview.
        viewModel.sendFileFromUri(context, uri)
    }

    // 拍照：没有相机权限先请求，否则拍到缓存文件
    fun takePhoto() {
        // Without CAMERA permission this only asks for it and returns; the launcher callback does
        // not retry, so the user must tap the camera entry again after granting.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA)); return
        }
        try {
            // A timestamped name gives each capture its own cache file.
            val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package, and getUriForFile
            // throws if the file is outside that provider's configured paths; the catch below
            // turns such failures into recordError.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            cameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            recordError = e.message
        }
    }

    // Local wrapper so the plus-panel lambda can call the four-argument sendMyContactCard without
    // passing context, scope, view model and theme itself.
    fun sendMyContactCard() = sendMyContactCard(context, scope, viewModel, darkMode)

    Column(modifier = Modifier.background(barBg)) {
        // 群聊私密模式提示条
        if (viewModel.currentGroupPrivateMode) {
            // Banner shown while the current group is in private mode; its close icon switches the
            // mode off through updatePrivateMode(false).
            Row(Modifier.fillMaxWidth()
                .background(Color(0xFF3B82F6).copy(alpha = 0.12f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Filled.Lock, null, Modifier.size(12.dp), Color(0xFF3B82F6))
                Spacer(Modifier.width(4.dp))
                Text("私密讯息", color = Color(0xFF3B82F6), fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
                Text("查看后自动销毁，发送方不留底", color = textCol.copy(alpha = 0.7f), fontSize = 10.sp)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Close, "关闭私密模式",
                    Modifier.size(16.dp).clip(RoundedCornerShape(8.dp)).clickable { viewModel.updatePrivateMode(false) }.padding(2.dp),
                    textCol)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable {
                    // Hides the keyboard and closes both panels whenever voice mode toggles, so no
                    // panel stays open beside the hold-to-talk button.
                    kb?.hide(); voiceMode = !voiceMode; viewModel.setVoiceMode(voiceMode); emojiOpen = false; plusOpen = false
                },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (voiceMode) Icons.Outlined.Keyboard else Icons.Outlined.Mic,
                    if (voiceMode) "切换到键盘" else "切换到语音",
                    Modifier.size(28.dp), textCol
                )
            }
            Spacer(Modifier.width(6.dp))

            // In voice mode the EditText leaves composition; switching back recreates it, and its
            // factory reloads the text from viewModel.inputText.
            if (voiceMode) {
                Box(
                    modifier = Modifier.weight(1f).height(42.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            when {
                                isCanceling -> Color(0xFFE64545)  // 取消态指示
                                isRecording -> if (darkMode) Color(0xFF3A3A3A) else Color(0xFFD5D5D5)  // 录音中（待上滑取消）
                                darkMode -> Color(0xFF3A3A3A)
                                else -> Color.White
                            }
                        )
                        .pointerInput(Unit) {
                            // Handles one press per iteration: down, an optional permission
                            // request, recording, then tracking until the finger lifts.
                            awaitEachGesture {
                                // Consuming the down keeps ancestors from treating the press as
                                // their own click or scroll.
                                val down = awaitFirstDown(); down.consume()

                                // 权限：没有录音权限就弹起授权
                                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                                // With RECORD_AUDIO missing, the press only requests it; recording
                                // starts on a later press after the grant.
                                if (!granted) { permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)); return@awaitEachGesture }

                                // 录音文件放 cacheDir
                                val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.aac")
                                try {
                                    // Any recorder still referenced from an earlier press is
                                    // stopped and released first, with errors ignored, so only one
                                    // MediaRecorder holds the microphone.
                                    try { recorder?.stop(); recorder?.release() } catch (_: Exception) {} // 先释放旧 recorder（防 MediaRecorder 泄漏）
                                    recorder = null // 清空引用
                                    // Set before prepare so the overlay and amplitude loop start
                                    // immediately; if setup throws, the outer catch turns it back
                                    // off.
                                    isRecording = true
                                    // The no-argument MediaRecorder constructor is deprecated on
                                    // newer Android versions, which this suppression silences.
                                    @Suppress("DEPRECATION")
                                    val r = MediaRecorder().apply {
                                        setAudioSource(MediaRecorder.AudioSource.MIC)
                                        // MediaRecorder requires this order: source, then output
                                        // format, then encoder and its parameters, then output
                                        // file, prepare and start; calling them out of order
                                        // throws IllegalStateException.
                                        setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                        setAudioSamplingRate(16000)  // 语音 16kHz 单声道
                                        // 32 kbps is about 4 KB per second of speech, so a
                                        // 60-second clip is roughly 240 KB.
                                        setAudioEncodingBitRate(32000)
                                        setOutputFile(f.absolutePath)
                                        prepare(); start()
                                    }
                                    // The recorder becomes visible to the amplitude loop only
                                    // after start succeeded; the old error text is cleared here.
                                    recorder = r; recordStartTime = System.currentTimeMillis(); recordError = null; recordFile = f

                                    // 追踪手指当前是否还在按钮内 -> 决定取消/发送
                                    var cancelled = false
                                    // Reads every pointer event of this gesture until the finger
                                    // lifts; the loop's last position decides between cancel and
                                    // send.
                                    while (true) {
                                        val ev = awaitPointerEvent()
                                        // With no pointer change the loop ends without any release
                                        // handling.
                                        val ch = ev.changes.firstOrNull() ?: break
                                        // Finger lifted: exactly one of the three branches below
                                        // finishes the recording.
                                        if (!ch.pressed) {
                                            // A release while dragged above the button discards
                                            // the clip and deletes its file.
                                            if (cancelled) {
                                                try { r.stop(); r.release() } catch (_: Exception) {}; recorder = null; f.delete()
                                            } else if (System.currentTimeMillis() - recordStartTime >= 500) {
                                                // stop can throw for very short or empty recordings;
                                                // then recordError shows the message, and the file
                                                // may be empty, which the check below catches.
                                                try { r.stop(); r.reset(); r.release(); recordError = null; recorder = null } catch (e: Exception) {
                                                    // stop 失败（如时长过短）：释放 recorder、清引用（防 MediaRecorder 泄漏）
                                                    recordError = e.message; try { r.release() } catch (_: Exception) {}; recorder = null
                                                }
                                                // Only a non-empty file is sent, so a failed stop
                                                // produces no message.
                                                if (f.exists() && f.length() > 0)
                                                    // Duration is whole seconds, rounded down, with a
                                                    // floor of 1. Worked example: 2.9 s gives 2, and 0.6
                                                    // s gives 0, which is raised to 1.
                                                    viewModel.appendVoiceMessage(f.absolutePath, ((System.currentTimeMillis() - recordStartTime) / 1000).toInt().coerceAtLeast(1))
                                            } else { recordError = "录音过短"; try { r.stop(); r.release() } catch (_: Exception) {}; recorder = null; f.delete() }
                                            // Clearing both flags removes the overlay, ends the
                                            // amplitude loop and restores the button colour.
                                            isRecording = false; isCanceling = false; break
                                        }
                                        // Positions are relative to this Box, so the top edge is y
                                        // = 0.
                                        val posY = ch.position.y
                                        // Worked example: a finger dragged 30 px above the button
                                        // reports y = -30 and switches to cancel; sliding back
                                        // below the edge clears it again before release.
                                        cancelled = posY < 0f  // 按钮内 y 为负 = 上滑 -> 取消发送
                                        isCanceling = cancelled
                                    }
                                } catch (e: Exception) { recordError = "录音失败: ${e.message}"; isRecording = false; isCanceling = false }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // 按住说话提示 + 录音错误信息
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The label follows the gesture: the cancel prompt takes priority over
                        // recording, and idle shows the hold prompt.
                        Text(
                            when { isCanceling -> "松开手指，取消发送"; isRecording -> "松开 发送"; else -> "按住 说话" },
                            fontSize = 15.sp,
                            color = when { isCanceling -> Color.White; else -> if (darkMode) Color(0xFFDDDDDD) else Color(0xFF333333) }
                        )
                        // Errors from recording, camera permission and camera setup all appear
                        // here, clipped to one line.
                        recordError?.let { Text(it, fontSize = 9.sp, color = Color(0xFFEF4444), maxLines = 1) }
                    }
                }
            } else {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // 粘贴图片预览
                    if (pastedImageBitmap != null && pastedImageUri != null) {
                        // Thumbnail of an image taken from the clipboard by the paste handler; it
                        // is sent when the send button is pressed.
                        Box(contentAlignment = Alignment.TopStart) {
                            Image(pastedImageBitmap!!.asImageBitmap(), "粘贴图片",
                                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(6.dp)))
                            Icon(Icons.Filled.Close, "移除图片",
                                Modifier.align(Alignment.TopEnd)
                                    .background(Color(0x99000000), RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Clearing both fields hides the thumbnail and, with empty
                                        // text, turns the send button back into the emoji button.
                                        pastedImageBitmap = null; pastedImageUri = null
                                    }
                                    .padding(horizontal = 2.dp, vertical = 1.dp)
                                    .size(11.dp), Color.White)
                        }
                        Spacer(Modifier.width(6.dp))
                    }
                    // An AppCompatEditText hosted in Compose, so the text-selection menu's paste
                    // action can be intercepted through ActionMode callbacks.
                    AndroidView(
                        factory = { ctx ->
                            // 粘贴时剪贴板里是图片则转为图片预览，否则走默认粘贴
                            fun pasteCallback() = object : ActionMode.Callback {
                                // Returning true keeps the menu the system filled in;
                                // onPrepareActionMode returns false because nothing is changed.
                                override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
                                override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
                                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                                    // Every item other than paste returns false, so copy, cut and
                                    // select-all keep their default behaviour.
                                    if (item.itemId != android.R.id.paste) return false
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // Only the first clip item is checked; a text clip has no Uri,
                                    // returns false here and is pasted normally.
                                    val uri = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: return false
                                    val bmp = try {
                                        // Decode failures and unreadable streams become null, so
                                        // the method returns false and the default paste runs.
                                        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                                    } catch (_: Exception) { null } ?: return false
                                    // The image is not inserted into the text; it becomes the
                                    // thumbnail, and the field's text stays as it was.
                                    pastedImageUri = uri; pastedImageBitmap = bmp
                                    // Closes the menu because the paste was handled here.
                                    mode.finish()
                                    return true
                                }
                                override fun onDestroyActionMode(mode: ActionMode) {}
                            }
                            AppCompatEditText(ctx).apply {
                                hint = "输入消息..."
                                // Plain text with sentence capitalisation; combined with
                                // setSingleLine, the IME shows an action key instead of Enter.
                                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                // Makes that action key Send, which the editor action listener
                                // below turns into sendText.
                                imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEND
                                setSingleLine(true)
                                isFocusable = true
                                isFocusableInTouchMode = true
                                setShowSoftInputOnFocus(true)
                                // The initial text comes from the view model when the view is
                                // created, for example after returning from voice mode.
                                setText(viewModel.inputText)
                                setTextColor((if (darkMode) Color(0xFFE0E0E0) else Color(0xFF222222)).toArgb())
                                setHintTextColor(0xFF999999.toInt())
                                background = null
                                textSize = 15f
                                // Both menus get the paste interception, whether the cursor is
                                // placed or a range is selected.
                                customInsertionActionModeCallback = pasteCallback()
                                customSelectionActionModeCallback = pasteCallback()
                                // A tap focuses the field and asks for the soft keyboard; the post
                                // defers the request until the focus change has been processed.
                                setOnClickListener {
                                    requestFocus()
                                    post {
                                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                                    }
                                }
                                // Every change, including the programmatic setText in the update
                                // block, is pushed to the view model, so the model always ends up
                                // holding the field's text.
                                doAfterTextChanged { viewModel.updateInput(it?.toString() ?: "") }
                                setOnEditorActionListener { _, actionId, _ ->
                                    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                                        // Hides the keyboard and sends; returning true consumes
                                        // the action so the IME does not handle it as well.
                                        kb?.hide(); viewModel.sendText(); true
                                    } else false
                                }
                            }
                        },
                        update = { et ->
                            et.setTextColor((if (darkMode) Color(0xFFE0E0E0) else Color(0xFF222222)).toArgb())
                            val current = et.text?.toString() ?: ""
                            if (current != viewModel.inputText) {
                                // The field is rewritten only when the model differs, for example
                                // after sendText clears it, an emoji is appended or a favorite is
                                // chosen; the cursor then moves to the end. Skipping equal values
                                // keeps the cursor where the user put it.
                                et.setText(viewModel.inputText)
                                et.setSelection(et.text?.length ?: 0)
                            }
                        },
                        modifier = Modifier.weight(1f).height(42.dp).padding(horizontal = 8.dp)
                    )
                }
            }
            Spacer(Modifier.width(6.dp))

            // The send button replaces the emoji button when the text has non-whitespace content
            // or a pasted image is waiting.
            if (inputText.isNotBlank() || (pastedImageBitmap != null && pastedImageUri != null)) {
                Text("发送",
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (viewModel.currentGroupPrivateMode) Color(0xFF3B82F6) else wxGreen)
                        .clickable {
                            // Hides the keyboard and closes the emoji panel before sending.
                            kb?.hide(); emojiOpen = false
                            val img = pastedImageUri
                            // With a pasted image, the image and the text go out as separate
                            // sends.
                            if (pastedImageBitmap != null && img != null) {
                                // 发送粘贴图片 + 文字
                                val txt = inputText.trim()
                                // Pasted images are sent with the original-quality flag set to
                                // true.
                                viewModel.sendImageFromUri(context, img, true)
                                viewModel.updateInput("")
                                pastedImageBitmap = null; pastedImageUri = null
                                // Restores the trimmed text and sends it as its own message after
                                // the image; empty text sends nothing extra.
                                if (txt.isNotEmpty()) { viewModel.updateInput(txt); viewModel.sendText() }
                            } else viewModel.sendText()
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                // Opening emoji also leaves voice mode and closes the plus panel, so the text
                // field is visible to receive the emoji.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable { kb?.hide(); emojiOpen = !emojiOpen; plusOpen = false; voiceMode = false; viewModel.setVoiceMode(voiceMode) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.SentimentSatisfied, "表情", Modifier.size(28.dp), textCol)
                }
            }

            // Toggles the plus panel, and like the emoji button it closes the other panel and
            // leaves voice mode.
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { kb?.hide(); plusOpen = !plusOpen; emojiOpen = false; voiceMode = false; viewModel.setVoiceMode(voiceMode) },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Add, "更多", Modifier.size(28.dp), textCol)
            }
        }

        // 图片编辑器
        editingBmp?.let { bmp ->
            ImageEditorScreen(bmp, { editingBmp = null }) { edited ->
                scope.launch {
                    // 编辑结果写入缓存文件，再进入发送预览
                    val uri = withContext(Dispatchers.IO) {
                        // The edited bitmap is written as JPEG at quality 90 into cacheDir on the
                        // IO dispatcher, keeping the compression off the main thread.
                        val out = File(context.cacheDir, "edited_${System.currentTimeMillis()}.jpg")
                        out.outputStream().use { edited.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                        Uri.fromFile(out)
                    }
                    // Back on the composition's scope: the edited image moves to the preview
                    // dialog with the original flag off, and the editor closes.
                    pendingImageBitmap = edited; pendingImageUri = uri; pendingOriginal = false; editingBmp = null
                }
            }
        }

        // 图片预览对话框
        val bmpP = pendingImageBitmap; val uriP = pendingImageUri
        // Locals are read once so the dialog body works with non-null values.
        if (bmpP != null && uriP != null) {
            // Dismissing the dialog discards the pending image without sending.
            Dialog(onDismissRequest = { pendingImageBitmap = null; pendingImageUri = null }) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(if (darkMode) Color(0xFF2A2A2A) else Color.White)) {
                    // 图片预览
                    Box(Modifier.fillMaxWidth().height(320.dp).background(Color.Black),
                        contentAlignment = Alignment.Center) {
                        // Image's default Fit scaling letterboxes the picture inside the 320 dp
                        // black box.
                        Image(bmpP.asImageBitmap(), "图片预览",
                            modifier = Modifier.fillMaxSize())
                    }
                    // 原图选择
                    Row(Modifier.fillMaxWidth()
                        .clickable { pendingOriginal = !pendingOriginal }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (pendingOriginal) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                            if (pendingOriginal) "已选原图" else "未选原图",
                            Modifier.size(22.dp),
                            if (pendingOriginal) wxGreen else textCol
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text("原图", fontSize = 15.sp, color = if (darkMode) Color.White else Color(0xFF333333))
                            Text(if (pendingOriginal) "发送原始画质" else "压缩后发送（节省流量）",
                                fontSize = 11.sp, color = textCol.copy(alpha = 0.6f))
                        }
                    }
                    // 按钮行
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top) {
                        // Cancel clears both pending fields, which closes the dialog.
                        Text("取消", Modifier.weight(1f).clickable {
                            pendingImageBitmap = null; pendingImageUri = null
                        }.padding(vertical = 14.dp), textCol, fontSize = 16.sp,
                            textAlign = TextAlign.Center)
                        // One-dp vertical divider between the two buttons.
                        Box(Modifier.width(1.dp).height(48.dp).background(wxTrack()))
                        Text("发送", Modifier.weight(1f).clickable {
                            // The text is captured before updateInput("") clears it, so it can be
                            // sent after the image.
                            val typedText = viewModel.inputText
                            viewModel.sendImageFromUri(context, uriP, pendingOriginal)
                            viewModel.updateInput("")
                            // This check does not trim, unlike the paste path, so any non-empty
                            // text is restored and sent through sendText.
                            if (typedText.isNotEmpty()) { viewModel.updateInput(typedText); viewModel.sendText() }
                            pendingImageBitmap = null; pendingImageUri = null
                        }.padding(vertical = 14.dp), wxGreen, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                }
            }
        }

        if (emojiOpen) {
            // Appends to the snapshot text; the EditText update block then picks up the new value
            // and moves the cursor to the end. Worked example: "ok" plus 👍 becomes "ok👍".
            EmojiPanel({ emoji -> viewModel.updateInput(inputText + emoji) }, darkMode)
        }

        if (plusOpen) {
            // gPrivate is the composer's current private-message toggle, while isPrivateGroup
            // reflects the group's own isPrivate flag.
            val gPrivate = viewModel.currentGroupPrivateMode
            val isPrivateGroup = viewModel.currentGroup?.isPrivate == true
            val onAlbum = { val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*"; putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*")); addCategory(Intent.CATEGORY_OPENABLE); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }; imagePicker.launch(intent); Unit }
            // Each action lambda ends in Unit so they all have the type () -> Unit.
            val onCamera = { takePhoto(); Unit }
            val onFile = { filePicker.launch("*/*"); Unit }
            val onPrivate = { viewModel.updatePrivateMode(!viewModel.currentGroupPrivateMode); Unit }
            // The location action closes the plus panel itself before calling onSendLocation.
            val onLoc = { plusOpen = false; onSendLocation() }
            val onContact = { sendMyContactCard(); Unit }
            val onFavorites = { favoritesOpen = true; Unit }

            PlusPanel(darkMode, gPrivate, isPrivateGroup, onAlbum, onCamera, onFile, onPrivate, onCall, onGroupCall, onLoc, onContact, onFavorites)
        }

        // 我的收藏弹窗（从「+」面板打开）
        if (favoritesOpen) {
            // Bumping favTick re-runs the remember below, reloading the list after an add or a
            // delete; both are declared inside this if, so each opening starts from a fresh load.
            var favTick by remember { mutableIntStateOf(0) }
            val favs = remember(favTick) { ChatFavorites.all(context) }
            Dialog(onDismissRequest = { favoritesOpen = false }) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(if (darkMode) Color(0xFF2A2A2A) else Color.White)
                        .padding(vertical = 14.dp)
                ) {
                    Text("我的收藏", Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
                        color = if (darkMode) Color(0xFFE0E0E0) else Color(0xFF191919),
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    if (inputText.isNotBlank()) {
                        // Long input is previewed as its first 18 characters plus an ellipsis.
                        // Worked example: a 25-character draft shows 18 characters and "…".
                        Text("＋ 收藏当前输入：" + (if (inputText.length > 18) inputText.take(18) + "…" else inputText),
                            Modifier.fillMaxWidth().clickable { ChatFavorites.add(context, inputText); favTick++ }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                            color = wxGreen, fontSize = 14.sp)
                    }
                    // An empty list shows a placeholder instead of the LazyColumn.
                    if (favs.isEmpty()) {
                        Text("暂无收藏内容", Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
                            color = if (darkMode) Color(0xFF888888) else Color(0xFF999999), fontSize = 13.sp)
                    } else {
                        // The list scrolls once it passes 320 dp.
                        LazyColumn(Modifier.heightIn(max = 320.dp)) {
                            items(favs) { fav ->
                                Row(Modifier.fillMaxWidth().clickable {
                                    // Choosing a favorite replaces the whole input, not an insert
                                    // at the cursor, and closes both the dialog and the plus
                                    // panel.
                                    viewModel.updateInput(fav); favoritesOpen = false; plusOpen = false
                                }.padding(horizontal = 18.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text(fav, Modifier.weight(1f),
                                        color = if (darkMode) Color(0xFFE0E0E0) else Color(0xFF191919),
                                        fontSize = 14.sp, maxLines = 2)
                                    // The delete icon has its own clickable, which handles the tap
                                    // so the row's select action does not also run; favTick then
                                    // reloads the list.
                                    Icon(Icons.Filled.Close, "删除",
                                        Modifier.size(18.dp).clickable { ChatFavorites.remove(context, fav); favTick++ },
                                        Color(0xFF999999))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("关闭", Modifier.fillMaxWidth().clickable { favoritesOpen = false }.padding(vertical = 12.dp),
                        color = if (darkMode) Color(0xFFAAAAAA) else Color(0xFF666666), fontSize = 15.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Returns the state's current int; a read during composition subscribes the caller to later
 * changes.
 */
fun readBarWidth(state: MutableIntState): Int = state.intValue

// Stops the active voice recording and hands the recorded file off to be saved on the IO dispatcher.
private fun stopRecording(
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    startTime: MutableState<Long>,
    voiceFile: MutableState<File?>,
    vm: ChatViewModel,
    recordError: MutableState<String?>
) {
    // The flags and state references are cleared before any IO work, so a new press finds no
    // recorder or file left over.
    setRecording(isRecording, false)
    isLocked.value = false
    // With no recorder there is nothing to stop, and only the flags are reset.
    val r = readRecorder(recorder) ?: return
    // Duration is taken now, before the asynchronous stop. Worked example: 1.2 s gives 1, and 0.4
    // s gives 0, which is raised to 1.
    val duration = ((System.currentTimeMillis() - readRecordStartMillis(startTime)) / 1000).toInt()
        .coerceAtLeast(1)
    setRecorder(recorder, null)
    // The file is read into a local before its state is cleared, so the coroutine still has it.
    val vf = readRecordFile(voiceFile)
    setRecordFile(voiceFile, null)
    scope.launch {
        // Stopping the recorder and handing off the file both run on Dispatchers.IO through
        // stopRecordingAndSendVoice, which also receives the error state.
        withContext(Dispatchers.IO) { stopRecordingAndSendVoice(r, vf, vm, duration, recordError) }
    }
}

@Composable
fun EmojiPanel(onEmojiClick: (String) -> Unit, darkMode: Boolean) {
    // 48 entries; chunked(8) below splits them into six full rows of eight.
    val emojis = listOf(
        "😀","😁","😂","🤣","😊","😍","🥰","😘","😜","🤪",
        "😎","🤩","🥳","😢","😭","😤","😡","🤯","😱","😨",
        "😴","🤔","🙄","😏","👍","👎","👏","🙏","💪","🤝",
        "👌","✌️","❤️","💔","💯","🔥","🎉","🎊","✨","⭐",
        "🌹","🌺","🍀","🎁","💰","💎","🚀","🌈"
    )
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // Each chunk becomes one row; chunked leaves only the last chunk shorter when the count is
        // not a multiple of 8.
        emojis.chunked(8).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { emoji ->
                    Text(emoji, modifier = Modifier.weight(1f)
                        .clickable { onEmojiClick(emoji) }.padding(vertical = 6.dp),
                        fontSize = 26.sp, textAlign = TextAlign.Center)
                }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // full rows. Worked example: 50 entries would leave 2 in the last row and add 6
                // spacers; with the current 48 it adds none.
                repeat(8 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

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
    // Renders a two-row grid of eight PlusItem tiles, sliding in and out inside AnimatedVisibility
    // driven by visible. Each tile sets plusPanelOpen to false and then calls its action. The
    // photo tile uses its own GetContent launcher and passes the picked Uri to onImagePicked.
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
    // Checked once per composition; tapping the camera tile without the grant opens this app's
    // system settings page instead of asking at runtime.
    val hasCameraPerm = cameraPermission.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    // Enter and exit slide by the panel's full height, taking 250 ms in and 200 ms out, combined
    // with a fade.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }, animationSpec = tween(250)) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }, animationSpec = tween(200)) + fadeOut()
    ) {
        // Colours follow isInDarkTheme() rather than a darkMode parameter.
        val bgColor = if (isInDarkTheme()) androidx.compose.ui.graphics.Color(0xFF1E1E1E) else androidx.compose.ui.graphics.Color(0xFFF7F7F7)
        val iconTint  = if (isInDarkTheme()) androidx.compose.ui.graphics.Color(0xFFADA9A2) else androidx.compose.ui.graphics.Color(0xFF666666)
        val iconBg    = if (isInDarkTheme()) androidx.compose.ui.graphics.Color(0xFF2A2A2A) else androidx.compose.ui.graphics.Color(0xFFEEEEEE)
        val textColor = if (isInDarkTheme()) androidx.compose.ui.graphics.Color(0xFFAAAAAA) else androidx.compose.ui.graphics.Color(0xFF888888)

        // ── 用 Box 铺满整个屏幕宽度 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgColor)
                // 点击空白区域关闭面板
                .clickable {
                    // A tap on the panel background outside any tile lands here.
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
                    // Restricted to images; the chosen Uri reaches onImagePicked through the
                    // launcher callback above.
                    PlusItem(Icons.Default.PhotoLibrary, "相册", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        imagePicker.launch("image/*")
                    }
                    PlusItem(Icons.Default.PhotoCamera, "拍摄", iconTint, iconBg, textColor) {
                        plusPanelOpen = false
                        if (hasCameraPerm) onCamera()
                        else {
                            // Opens this app's details page in system settings, built from a
                            // package: Uri of the app's own package name.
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
                        // Invokes the voice-input action with an empty string.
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
    // One tile: a 58 dp rounded square holding the icon, with the label below; the label is also
    // the icon's content description for accessibility services.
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
    // A null or blank previous timestamp shows the separator, as does any parse failure.
    if (prev.isNullOrBlank()) return true
    return try {
        // Both strings must match "yyyy-MM-dd HH:mm:ss"; a new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        // A malformed string makes parse throw ParseException, which the catch turns into true.
        val pT = fmt.parse(prev) ?: return true
        val cT = fmt.parse(cur) ?: return true
        val pC = Calendar.getInstance().apply { time = pT }
        val cC = Calendar.getInstance().apply { time = cT }
        // Shows a separator on a different day-of-year or a gap over three minutes. Worked
        // example: 10:00:00 to 10:02:59 on the same day gives false, while 10:00:00 to 10:03:01
        // gives true; a current time earlier than the previous one gives a negative gap and so
        // false unless the day differs.
        pC.get(Calendar.DAY_OF_YEAR) != cC.get(Calendar.DAY_OF_YEAR) ||
            (cT.time - pT.time) > 3 * 60 * 1000
    } catch (_: Exception) { true }
}

/**
 * Unparseable input is returned unchanged, and blank input becomes "".
 */
fun formatTime(time: String): String {
    if (time.isBlank()) return ""
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        // Parse failures throw and are caught below, which also returns the original string.
        val pT = fmt.parse(time) ?: return time
        val cal = Calendar.getInstance().apply { this.time = pT }
        // Year and day-of-year are compared together, so the same calendar day in another year is
        // not treated as today.
        val today = Calendar.getInstance()
        // Timestamps from today show only "HH:mm"; all others use the "M月d日 HH:mm" pattern.
        val fmt2 = if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
            java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
        else java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.CHINA)
        // Worked example: a time of 09:05:30 today prints "09:05"; on any other day it prints the
        // month and day number followed by 09:05.
        fmt2.format(pT)
    } catch (_: Exception) { time }
}

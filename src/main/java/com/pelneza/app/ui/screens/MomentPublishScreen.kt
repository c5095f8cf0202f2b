/*
 * Builds the screen for composing a moment: free text, up to nine images or exactly one video, an
 * optional place and a public/private visibility flag. All editing state lives in remembered
 * MutableState holders inside MomentPublishScreen; they are passed to small action objects and to
 * the top-bar publish content, so state is shared by handing the holders themselves around. On
 * first entry the screen checks location permission, then calls autoDetect, which reads a device
 * fix, converts it with Gcj02Converter, reverse-geocodes it through ChatApiClient.geoRegeo and
 * fills the place. Taking a photo runs in order: permission check, takePhoto creates a cache file
 * URI, and the TakePicture result appends that URI to the image list. Images and video replace
 * each other, and the plain accessor functions at the end read or write the holders from outside
 * the composable.
 */
package com.pelneza.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelneza.app.model.MomentLocation
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.ui.theme.isInDarkTheme
import com.pelneza.app.util.Gcj02Converter
import com.pelneza.app.util.LocationHelper
import com.pelneza.app.viewmodel.MomentsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Picking a video clears the image list and adding any image clears the video, so at most one kind
 * of media is selected. Nothing here uploads; the holders go to PublishButtonContent together with
 * viewModel and onPublished.
 */
@Composable
fun MomentPublishScreen(
    viewModel: MomentsViewModel,
    onBack: () -> Unit,
    onPublished: () -> Unit = EmptyMomentPublishAction(),
) {
    val context = LocalContext.current
    val textState = remember { mutableStateOf("") }
    val text by textState
    // Ordered image list capped at 9 by each code path that adds to it; a snapshot list, so adding
    // or removing items recomposes the grid.
    val uris = remember { mutableStateListOf<Uri>() }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val locationState = remember { mutableStateOf<MomentLocation?>(null) }
    var location by locationState
    val showMediaChooser = remember { mutableStateOf(false) }
    // Holds either "public" or "private", the two keys offered by the visibility dialog.
    val visibilityState = remember { mutableStateOf("public") }
    val visibility by visibilityState
    val showVisibilityPicker = remember { mutableStateOf(false) }
    val showLocationPicker = remember { mutableStateOf(false) }
    var autoLocating by remember { mutableStateOf(false) }
    // Message shown in red under the form; it is set by the camera and image paths and stays until
    // something writes null.
    val hint = remember { mutableStateOf<String?>(null) }
    // URI of the photo file being captured; it is set before the camera launches so the
    // TakePicture callback can read it after the result comes back.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val scope = rememberCoroutineScope()

    /** 取当前 WGS84 位置 → 转 GCJ-02 → 逆地理 → 赋地点名；正在定位或已有地点时跳过。 */
    fun autoDetect() {
        // The guard stops a second run while one is in flight and keeps an existing place from
        // being replaced. This matters because both the permission callback and the LaunchedEffect
        // can call this function.
        if (autoLocating || location != null) return
        // Without a chat token the reverse-geocode call cannot be made, so detection quietly does
        // nothing.
        val token = AuthManager.chatToken ?: return
        scope.launch {
            autoLocating = true
            try {
                // A null fix ends the coroutine early, but the finally block still clears
                // autoLocating.
                val wgs = LocationHelper.getCurrentWgs(context) ?: return@launch
                // The converted pair is used for both the geocode request and the stored lat/lng,
                // so the saved place uses the same coordinates that were sent to the server.
                val (g02Lat, g02Lng) = Gcj02Converter.convert(wgs.latitude, wgs.longitude)
                val resp = ChatApiClient.geoRegeo(token, g02Lat, g02Lng)
                val regeo = resp.optJSONObject("data")
                // A missing or blank "name" in the response falls back to a fixed label, and a
                // missing address becomes "". For example, data {"address":"X"} yields that label
                // with address X.
                location = MomentLocation(name = (regeo?.optString("name") ?: "").ifBlank { "我的位置" }, address = regeo?.optString("address") ?: "", lat = g02Lat, lng = g02Lng)
            } catch (e: Exception) {
                // 定位或逆地理失败时静默忽略，保留“所在位置”入口
            } finally {
                // This always runs, so the location row drops its "locating" text after a success,
                // a failure or an early return.
                autoLocating = false
            }
        }
    }

    // 自动定位：首次进入时请求定位权限，静默取真实定位并逆地理出地点名。
    val locPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res -> if (res.values.any { it } || LocationHelper.hasPermission(context)) autoDetect() }
    // Keyed on Unit, so this runs once each time the screen enters composition. If permission is
    // already held it detects at once; otherwise the launcher result callback above starts
    // detection when either permission is granted.
    LaunchedEffect(Unit) {
        if (LocationHelper.hasPermission(context)) autoDetect()
        else locPermLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // 拍照：先把 TakePicture 的 launcher 定义好，权限回调里才能引用它（声明顺序）。
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) cameraUri.value?.let { u ->
            videoUri.value = null
            // The photo clears any selected video first. It is appended only while fewer than 9
            // images are held; with 9 already selected the capture is dropped and the limit hint
            // is shown.
            if (uris.size < 9) uris.add(u) else hint.value = "最多选择 9 张图片"
        }
        // The pending URI is cleared whether or not capture succeeded, so a later result cannot
        // reuse a stale file.
        cameraUri.value = null
    }
    // When permission is granted here, takePhoto runs directly, because the permission check has
    // already been done.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto(context, cameraLauncher, cameraUri, hint)
        else hint.value = "未授予相机权限，无法拍照"
    }

    // 图片多选（从相册）：一次最多 9 张，超出截断。
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { sel ->
        if (sel.isNotEmpty()) {
            videoUri.value = null
            val before = uris.size
            // Picked items are added in order until the list reaches 9, and URIs already present
            // are skipped. For example, with 7 held and 4 picked, only the first 2 new ones are
            // added.
            for (u in sel) if (uris.size < 9 && !uris.contains(u)) uris.add(u)
            // The hint depends on the raw count picked plus the count held before, not on how many
            // were actually dropped.
            if (sel.size + before > 9) hint.value = "最多选择 9 张图片"
        }
    }
    // 视频：单个，与图片互斥。
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) { uris.clear(); videoUri.value = u }
    }

    // Posting needs non-blank text or some media, and it stays disabled while viewModel.publishing
    // is true, so a second tap cannot start a parallel publish.
    val canPublish = (text.isNotBlank() || uris.isNotEmpty() || videoUri.value != null) && !viewModel.publishing
    val pageBg = mPageBg()
    // The top bar's trailing slot is built by PublishButtonContent, which receives the holders
    // themselves rather than their values. It is invoked with the slot's receiver (this).
    Scaffold(topBar = {
        WxTopBar("发表", onBack, "取消", wxTextPrimary(), wxTopBar(),
            { PublishButtonContent(canPublish, viewModel, context, uris, textState, videoUri, locationState, visibilityState, onPublished, hint)(this) })
    }, containerColor = pageBg) { padding ->
        // 上半：文字输入 + 媒体格；下半：所在位置 / 谁可以看，可点选。
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).background(mCardBg()).padding(14.dp)) {
            OutlinedTextField(value = text, onValueChange = UpdateTextAction(textState),
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                shape = RoundedCornerShape(8.dp),
                colors = momentInputColors(), placeholder = MomentPublishScreenComposables.placeholder)
            Spacer(Modifier.height(12.dp))
            // 媒体格：图片 3 列（最多 9，末格为添加入口，已选可点击移除）或 视频，无封面。
            Column(modifier = Modifier.fillMaxWidth(0.85f)) {
                if (videoUri.value != null) {
                    // The video tile takes 42% of a column that is itself 85% wide and is kept
                    // square; no frame is decoded, only icons are drawn.
                    Box(Modifier.fillMaxWidth(0.42f).aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(Color(0xFF2B2B2B)), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Movie, null, Modifier.size(26.dp), tint = Color(0xFFBBBBBB))
                        Box(Modifier.size(34.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.PlayArrow, "播放", Modifier.size(16.dp), tint = Color.White)
                        }
                        // The close icon has its own click handler, ClearVideoAction, built on the
                        // videoUri holder.
                        Icon(Icons.Filled.Close, "移除视频", Modifier.align(Alignment.TopEnd).background(Color(0x88000000)).clickable(onClick = ClearVideoAction(videoUri)).padding(horizontal = 2.dp, vertical = 1.dp).size(12.dp), tint = Color.White)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("已选择 1 个视频（与图片二选一）", color = mDim(), fontSize = 11.sp)
                } else {
                    (uris.toList() + (if (uris.size < 9) listOf<Uri?>(null) else emptyList())).chunked(3).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Each cell's click goes to RemoveOrChooseMediaAction, which receives
                            // the cell's URI, or null for the add tile, together with the list and
                            // the chooser flag.
                            row.forEach { u ->
                                Box(modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(mMediaPlaceholder()).clickable(onClick = RemoveOrChooseMediaAction(u, uris, showMediaChooser)),
                                    contentAlignment = Alignment.Center) {
                                    if (u == null) {
                                        Icon(Icons.Filled.Add, "添加", Modifier.size(26.dp), tint = Color(0xFFBBBBBB))
                                    } else {
                                        UriThumb(u, Modifier.fillMaxSize())
                                        // This close icon has no click handler of its own; a tap
                                        // anywhere on the tile goes to the tile's handler.
                                        Icon(Icons.Filled.Close, "移除图片", Modifier.align(Alignment.TopEnd).background(Color(0x88000000)).padding(horizontal = 2.dp, vertical = 1.dp).size(12.dp), tint = Color.White)
                                    }
                                }
                            }
                            // Short last rows are padded with weighted spacers so their tiles keep
                            // the same width as tiles in full rows.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = mDivider())
            // 所在位置：点击选择地点；清除按钮重置。已选时高亮。
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = ShowLocationPickerAction(showLocationPicker))
                .padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, null, Modifier.size(16.dp), tint = mDim())
                Spacer(Modifier.width(8.dp))
                // 系统自动定位出真实地点名；未拿到前显示"所在位置"。
                Text(text = location?.let { it.name.ifBlank { "所在位置" } } ?: if (autoLocating) "正在获取位置…" else "所在位置", modifier = Modifier.weight(1f),
                    color = if (location == null) mDim() else mAccent(), fontSize = 15.sp)
                // The clear icon appears only when a place is set; clearing it does not start
                // auto-detection again.
                if (location != null) Icon(Icons.Filled.Close, "清除位置", Modifier.clickable(onClick = ClearLocationAction(locationState)).padding(horizontal = 6.dp).size(14.dp), tint = mDim())
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = mDim()) // 可点击入口标识
            }
            HorizontalDivider(color = mDivider())
            // 谁可以看：公开 / 私密，点击弹出选择。
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = ShowVisibilityPickerAction(showVisibilityPicker))
                .padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Group, null, Modifier.size(16.dp), tint = mDim())
                Spacer(Modifier.width(8.dp))
                Text("谁可以看", modifier = Modifier.weight(1f), color = mTextPrimary(), fontSize = 15.sp)
                // Any value other than "private" is shown as public.
                Text(if (visibility == "private") "私密" else "公开", color = mAccent(), fontSize = 15.sp)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = mDim())
            }
            HorizontalDivider(color = mDivider())
            // The !! is covered by the null check just before it, since both read the same holder
            // within one composition.
            if (hint.value != null) { Spacer(Modifier.height(10.dp)); Text(hint.value!!, color = Color(0xFFD32F2F), fontSize = 13.sp) }
        }
    }
    // “谁可以看” 选择框。
    if (showVisibilityPicker.value) {
        AlertDialog(onDismissRequest = HideVisibilityPickerAction(showVisibilityPicker),
            confirmButton = { TextButton(onClick = HideVisibilityPickerAction(showVisibilityPicker), content = MomentPublishScreenComposables.closeLabel) },
            title = MomentPublishScreenComposables.visibilityPickerTitle,
            text = { Column {
                // Each row pairs a stored key with its label; selecting a row hands the key, the
                // visibility holder and the dialog flag to SelectVisibilityAction.
                listOf("public" to "公开（好友可见）", "private" to "私密（仅自己可见）").forEach { (k, label) ->
                    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = SelectVisibilityAction(k, visibilityState, showVisibilityPicker))
                        .padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(label, modifier = Modifier.weight(1f), color = mTextPrimary(), fontSize = 15.sp)
                        if (visibility == k) Icon(Icons.Filled.Check, "已选", Modifier.size(16.dp), tint = mAccent())
                    }
                }
            } },
            containerColor = mCardBg())
    }
    // 媒体源选择：拍照 / 从相册选择 / 选择视频。
    if (showMediaChooser.value) {
        AlertDialog(onDismissRequest = HideMediaChooserAction(showMediaChooser), confirmButton = { TextButton(onClick = HideMediaChooserAction(showMediaChooser), content = MomentPublishScreenComposables.cancelLabel) },
            title = MomentPublishScreenComposables.mediaChooserTitle,
            text = { Column {
                // The camera option receives both launchers and the cameraUri holder, so the
                // permission-then-capture order above can run from the dialog.
                MediaOption(Icons.Outlined.PhotoCamera, "拍照", OpenCameraAction(showMediaChooser, context, cameraPermLauncher, cameraLauncher, cameraUri, hint))
                MediaOption(Icons.Outlined.Image, "从相册选择", MomentPublishImageAction(imagePicker, showMediaChooser))
                MediaOption(Icons.Filled.Movie, "选择视频", MomentPublishVideoAction(videoPicker, showMediaChooser))
            } })
    }
    // 地点选择（复用 LocationPickerDialog）。
    if (showLocationPicker.value) {
        // A picked point replaces any auto-detected place; its name falls back to its address when
        // blank, and the dialog closes in the same callback.
        LocationPickerDialog(isInDarkTheme(),
            { showLocationPicker.value = false },
            { pt -> location = MomentLocation(name = pt.name.ifBlank { pt.address }, address = pt.address, lat = pt.lat, lng = pt.lng); showLocationPicker.value = false })
    }
}

/**
 * Creates a timestamped JPEG path in the app cache, wraps it in a FileProvider content URI and
 * launches the camera to write there. The authority string must match a FileProvider declared for
 * the app, or getUriForFile throws.
 */
private fun takePhoto(context: android.content.Context, launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: androidx.compose.runtime.MutableState<Uri?>, hint: androidx.compose.runtime.MutableState<String?>) {
    val photo = File(context.cacheDir, "moment_cam_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photo)
    // The holder is written before launch, because the TakePicture callback reads it to find the
    // file that was captured.
    cameraUri.value = uri
    try {
        launcher.launch(uri)
    } catch (e: Exception) {
        // A launch failure, such as no camera app being available, becomes a visible hint rather
        // than a crash.
        hint.value = "无法打开相机: ${e.message}"
    }
}

/**
 * Entry point for capturing a photo: without CAMERA permission it only requests it, and the
 * permission launcher's own callback must then call takePhoto. With permission it captures right
 * away.
 */
internal fun startCamera(context: android.content.Context, permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: androidx.compose.runtime.MutableState<Uri?>, hint: androidx.compose.runtime.MutableState<String?>) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        permLauncher.launch(Manifest.permission.CAMERA) else takePhoto(context, cameraLauncher, cameraUri, hint)
}

@Composable
private fun MediaOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole row is clickable, so a tap on the icon, the label or the empty space all trigger
    // the same action.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = mAccent())
        Spacer(Modifier.width(10.dp))
        Text(label, color = mTextPrimary(), fontSize = 15.sp)
    }
}

/**
 * Shows a cropped thumbnail of a content URI. It uses a placeholder icon until decoding finishes,
 * and keeps it if decoding yields nothing.
 */
@Composable
private fun UriThumb(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the URI, so a cell that shows a different image starts again from null instead of
    // showing the previous bitmap.
    val bmpState = remember(uri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri) {
        // Decoding runs off the main thread and is cancelled with the effect if the URI changes or
        // the cell leaves composition.
        bmpState.value = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream, an undecodable file or any thrown error all end as null, which
                // leaves the placeholder icon in place. The full image is decoded without
                // downsampling.
                context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) }
            }.getOrNull()
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val bmp = bmpState.value
        if (bmp != null) {
            androidx.compose.foundation.Image(bitmap = bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Outlined.Image, null, Modifier.size(18.dp), tint = mDim())
        }
    }
}

/**
 * Plain accessors over the screen's holders, so code outside the composable can read or set the
 * text, video, place, visibility, hint and dialog flags. Reads through them see the current value,
 * and writes trigger recomposition like any other state write.
 */
internal fun getTextValue(s: MutableState<String>) = s.value
internal fun setTextValue(s: MutableState<String>, v: String) { s.value = v }
internal fun getVideoUriValue(s: MutableState<Uri?>) = s.value
internal fun setVideoUriValue(s: MutableState<Uri?>, v: Uri?) { s.value = v }
internal fun getLocationValue(s: MutableState<MomentLocation?>) = s.value
internal fun setLocationValue(s: MutableState<MomentLocation?>, v: MomentLocation?) { s.value = v }
internal fun getVisibilityValue(s: MutableState<String>) = s.value
internal fun setVisibilityValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setHintValue(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setShowMediaChooser(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowVisibilityPicker(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowLocationPicker(s: MutableState<Boolean>, v: Boolean) { s.value = v }

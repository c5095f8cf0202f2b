/*
 * Renders the chat settings page in Compose and drives the flows behind it. On first composition
 * it reads the account from the server with the stored chat token and copies a non-empty nickname
 * and avatar into AuthManager, which the profile card then reads. Dialog visibility and
 * update/download progress live in remembered MutableState values, and the screen recomposes when
 * they change. The action factories and startSystemDownload receive these states and change them.
 * The update path runs from the check row, to the "发现新版本" dialog, to startSystemDownload, which
 * shows a progress dialog, downloads the APK on the screen's coroutine scope, and then installs it
 * or writes an error into updateError.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelneza.app.network.ChatApiClient
import com.pelneza.app.network.WsConnectionHolder
import com.pelneza.app.ui.components.AvatarImage
import com.pelneza.app.ui.components.WxSettingsGroup
import com.pelneza.app.ui.components.WxSettingsRow
import com.pelneza.app.ui.components.WxTopBar
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.ui.theme.ThemeManager
import com.pelneza.app.ui.theme.wxArrow
import com.pelneza.app.ui.theme.wxBg
import com.pelneza.app.ui.theme.wxCardSolid
import com.pelneza.app.ui.theme.wxDivider
import com.pelneza.app.ui.theme.wxGreen
import com.pelneza.app.ui.theme.wxRed
import com.pelneza.app.ui.theme.wxTextDim
import com.pelneza.app.ui.theme.wxTextPrimary
import com.pelneza.app.ui.theme.wxTextSecondary
import com.pelneza.app.ui.theme.wxTopBar
import com.pelneza.app.ui.theme.wxTrack
import com.pelneza.app.utils.UpdateManager
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only onLogout is required; the other callbacks default to no-ops. chatViewModel may be null, in
 * which case the sync section falls back to ChatViewModel.instance.
 */
@Composable
fun ChatSettingsScreen(
    chatViewModel: ChatViewModel? = null,
    onBack: () -> Unit = {},
    onLogout: () -> Unit,
    onOpenProfile: () -> Unit = {},
    onOpenSettings: () -> Unit = {}
) {
    // This scope belongs to this composition, and Compose cancels it when the screen leaves.
    // Update checks and downloads launched from it stop at that point too.
    val coroutineScope = rememberCoroutineScope()
    // The same context is passed to the cache, theme, download and install actions.
    val context = LocalContext.current

    // 校验 token 并从服务端同步昵称/头像
    LaunchedEffect(Unit) {
        // A null or empty token skips the server sync entirely, so the card keeps whatever
        // AuthManager already holds.
        val token = AuthManager.chatToken
        if (token.isNullOrEmpty()) return@LaunchedEffect
        try {
            val resp = ChatApiClient.get("/api/auth/me", token)
            val data = resp.optJSONObject("data") ?: resp
            // org.json's optString returns "" for a missing key and the text "null" for a JSON
            // null. In the first case ifEmpty falls back to the current nickname. In the second,
            // takeIf turns the value into Kotlin null, so nick becomes "" and nothing is written.
            val serverNick = data.optString("nickname").takeIf { it != "null" && it != "NULL" }
            val nick = serverNick?.ifEmpty { AuthManager.nickname ?: "" } ?: ""
            // Writing only non-empty values means a blank or null server field never clears a
            // nickname that is already cached.
            if (nick.isNotEmpty()) AuthManager.nickname = nick
            // Same filtering and fallback as the nickname, applied to the avatar value.
            val serverAvatar = data.optString("avatar").takeIf { it != "null" && it != "NULL" }
            val avatar = serverAvatar?.ifEmpty { AuthManager.avatar ?: "" } ?: ""
            if (avatar.isNotEmpty()) AuthManager.avatar = avatar
        } catch (e: Exception) { }
    }

    // 观察主题模式变化
    val currentMode = ThemeManager.themeMode.collectAsState()

    // 控制"选择主题"对话框
    val showThemeDialog = remember { mutableStateOf(false) }

    // 版本检测状态
    val checkingUpdate = remember { mutableStateOf(false) }
    // Holds the result of a successful update check. The new-version dialog needs it to be
    // non-null, and startSystemDownload returns early while it is null.
    val updateInfo = remember { mutableStateOf<UpdateManager.VersionInfo?>(null) }
    val updateError = remember { mutableStateOf<String?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0) }

    // 控制"发现新版本"对话框
    val showUpdateDialog = remember { mutableStateOf(false) }
    // startSystemDownload uses updateDownloading to reject a second start while a download is
    // running. It sets and clears updateDownloading together with downloading.
    val updateDownloading = remember { mutableStateOf(false) }
    // Controls the non-dismissable progress dialog. startSystemDownload opens it at the start and
    // closes it when the download succeeds or fails.
    val showDownloadDialog = remember { mutableStateOf(false) }

    // The dialogs are declared after this column, outside it, so they render above the page rather
    // than inside the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .background(wxBg())
    ) {
        // 顶部栏："设置" + 返回
        WxTopBar(
            title = "设置",
            onBack = onBack,
            titleColor = wxTextPrimary(),
            backgroundColor = wxTopBar()
        )

        // weight(1f) gives the scrolling body all the height left under the top bar, so only the
        // body scrolls and the bar stays fixed.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // ===== 当前用户信息卡 =====
            WxSettingsGroup(modifier = Modifier.padding(top = 8.dp)) {
                // Tapping anywhere on the card row calls onOpenProfile.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenProfile() }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar's name falls back from nickname, to username, to "-". The title
                    // text below uses the same chain.
                    AvatarImage(
                        avatar = AuthManager.avatar,
                        name = AuthManager.nickname ?: AuthManager.username ?: "-",
                        size = 56.dp
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            AuthManager.nickname ?: AuthManager.username ?: "-",
                            fontSize = 17.sp, color = wxTextPrimary(),
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(3.dp))
                        // Shows the username with "-" when it is null, even if a nickname exists.
                        Text(
                            "微信号：${AuthManager.username ?: "-"}",
                            fontSize = 13.sp, color = wxTextSecondary()
                        )
                    }
                    Icon(
                        Icons.Default.ChevronRight, null,
                        Modifier.size(20.dp), tint = wxArrow()
                    )
                }
            }

            // ===== 隐私 =====
            WxSettingsGroup(header = "隐私") {
                // The row only forwards the click to onOpenSettings.
                WxSettingsRow(
                    title = "隐私与通知",
                    subtitle = "私密消息保留、隐身模式、隐藏服务通知",
                    showArrow = true,
                    showDivider = false,
                    onClick = onOpenSettings
                )
            }

            // ===== 通用：消息同步 / 视频缓存 =====
            WxSettingsGroup(header = "通用") {
                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("消息同步", fontSize = 16.sp, color = wxTextPrimary())
                            Spacer(Modifier.height(3.dp))
                            Text(
                                "下载全部历史消息（含图片/语音）到本地，可离线查看",
                                fontSize = 12.sp, color = wxTextSecondary()
                            )
                        }
                    }
                    // Reads from the passed model when there is one, otherwise from the shared
                    // ChatViewModel.instance.
                    val vm = chatViewModel ?: ChatViewModel.instance
                    val syncingHistory = vm.syncingHistory
                    val syncProgress = vm.syncProgress
                    val syncMessage = vm.syncMessage
                    // 同步按钮 + 进度条
                    Button(
                        onClick = SyncAllHistoryAction(vm),
                        enabled = !syncingHistory,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = wxGreen)
                    ) {
                        // The label shows the live percentage while syncing, for example
                        // syncProgress 37 gives "同步中 37%". The button is disabled for the whole
                        // sync, so it cannot be pressed twice.
                        Text(if (syncingHistory) "同步中 $syncProgress%" else "立即同步", fontSize = 15.sp)
                    }
                    // The bar appears only once progress is above zero. syncProgress is a 0–100
                    // value scaled to a fraction, so 45 becomes 0.45.
                    if (syncingHistory && syncProgress > 0) {
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(
                            progress = { syncProgress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            color = wxGreen,
                            trackColor = wxTrack()
                        )
                    }
                    // The message is drawn in red only when it starts with "同步失败"; any other
                    // message uses the secondary color.
                    if (syncMessage != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            syncMessage,
                            modifier = Modifier.padding(horizontal = 16.dp),
                            fontSize = 12.sp,
                            color = if (syncMessage.startsWith("同步失败")) wxRed
                            else wxTextSecondary()
                        )
                    }

                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(
                        Modifier.padding(start = 16.dp), color = wxDivider()
                    )
                }
                // The click handler is built by ClearVideoCacheAction from the screen's context.
                WxSettingsRow(
                    title = "视频缓存",
                    subtitle = "清除后重新加载视频封面（不占存储空间）",
                    showDivider = false,
                    onClick = ClearVideoCacheAction(context),
                    trailing = {
                        Text("清除", fontSize = 14.sp, color = wxTextSecondary())
                    }
                )
            }

            // ===== 外观 =====
            WxSettingsGroup(header = "外观") {
                // The trailing label receives the collected theme State, so it updates as soon as
                // ThemeManager.themeMode changes.
                WxSettingsRow(
                    title = "深色模式",
                    subtitle = "跟随系统 / 浅色 / 深色",
                    showArrow = true,
                    showDivider = false,
                    onClick = OpenThemeDialogAction(showThemeDialog),
                    trailing = { ThemeModeLabel(currentMode) }
                )
            }

            // ===== 关于 =====
            WxSettingsGroup(header = "关于") {
                // CheckForUpdateAction receives the scope and the check, error, info and dialog
                // states. Those states are what the update dialog and the error line below
                // observe.
                WxSettingsRow(
                    title = "检查更新",
                    subtitle = "当前版本 1.0.90 (190)",
                    showArrow = true,
                    showDivider = false,
                    onClick = CheckForUpdateAction(coroutineScope, checkingUpdate, downloading, updateError, updateInfo, showUpdateDialog)
                )
            }
            // Shown under the About group whenever updateError is set. startSystemDownload writes
            // its download and install failures here.
            updateError.value?.let { err ->
                Text(
                    err,
                    modifier = Modifier.padding(start = 20.dp, top = 6.dp),
                    fontSize = 12.sp,
                    color = wxTextSecondary()
                )
            }

            Spacer(Modifier.height(20.dp))

            // ===== 退出登录 =====
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), Alignment.TopStart) {
                // Sockets are disconnected first, then AuthManager.logout() runs, and onLogout
                // navigates away only after local state has been cleared.
                Button(
                    onClick = {
                        WsConnectionHolder.disconnectAll()
                        AuthManager.logout()
                        onLogout()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = wxCardSolid())
                ) {
                    Text("退出登录", color = wxRed, fontSize = 15.sp)
                }
            }

            // ===== 底部声明 =====
            Text(
                "彩聊 · 独立聊天服务，注册即用，消息端到端加密",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                fontSize = 12.sp,
                color = wxTextDim(),
                textAlign = TextAlign.Center
            )
        }
    }

    // 深色/浅色模式选择对话框
    if (showThemeDialog.value) {
        // Dismissing the dialog and pressing "关闭" use the same DismissThemeDialogAction, so both
        // close it the same way.
        AlertDialog(
            onDismissRequest = DismissThemeDialogAction(showThemeDialog),
            confirmButton = {
                TextButton(onClick = DismissThemeDialogAction(showThemeDialog)) { Text("关闭") }
            },
            title = { Text("深色模式") },
            text = {
                Column {
                    // Each pair maps the stored mode key to its displayed label. The key is passed
                    // to SetThemeModeAction and compared with currentMode.value.
                    listOf(
                        "system" to "跟随系统",
                        "light" to "浅色",
                        "dark" to "深色"
                    ).forEach { (value, label) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = SetThemeModeAction(value, context, showThemeDialog))
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(label, Modifier.weight(1f), color = wxTextPrimary(), fontSize = 15.sp)
                            // The check mark follows the collected themeMode State, so it moves as
                            // soon as a new mode is stored.
                            if (currentMode.value == value) {
                                Icon(Icons.Default.Check, "已选中", Modifier.size(18.dp), tint = wxGreen)
                            }
                        }
                    }
                }
            }
        )
    }

    // 发现新版本对话框
    if (showUpdateDialog.value && updateInfo.value != null) {
        // The condition above already requires updateInfo to be non-null, which lets it be read
        // here with !!.
        val info = updateInfo.value!!
        AlertDialog(
            onDismissRequest = DismissUpdateDialogAction(showUpdateDialog),
            confirmButton = {
                TextButton(onClick = StartDownloadAction(showUpdateDialog, coroutineScope, updateDownloading, downloading,
                    downloadProgress, updateError, showDownloadDialog, context, updateInfo)) {
                    Text("立即下载", color = wxGreen)
                }
            },
            dismissButton = {
                TextButton(onClick = DismissUpdateDialogAction(showUpdateDialog)) {
                    Text("取消")
                }
            },
            title = { Text("发现新版本") },
            text = {
                Column {
                    Text("新版本: ${info.versionName} (${info.versionCode})")
                    Spacer(Modifier.height(6.dp))
                    // The release notes line is left out when updateMessage is blank.
                    if (!info.updateMessage.isBlank()) {
                        Text(info.updateMessage, fontSize = 13.sp)
                    }
                }
            }
        )
    }

    // 软件包下载进度对话框
    if (showDownloadDialog.value) {
        // The empty dismiss handler means back presses and outside taps leave this dialog open. It
        // closes when startSystemDownload sets showDownloadDialog to false.
        Dialog(onDismissRequest = { }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(wxCardSolid())
                    .padding(20.dp)
            ) {
                Text(
                    "正在下载更新", color = wxTextPrimary(),
                    fontSize = 17.sp, fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(12.dp))

                val pct = downloadProgress.value
                // While progress is 0, which startSystemDownload sets before launching, the text
                // reads "正在连接服务器…". Once the first callback arrives it switches to a percentage,
                // for example 12 gives "已完成 12%".
                val statusText = if (pct > 0) "已完成 $pct%" else "正在连接服务器…"
                Text(statusText, fontSize = 14.sp, color = wxTextSecondary())
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(
                    progress = DownloadProgressFraction(downloadProgress),
                    modifier = Modifier.fillMaxWidth(),
                    color = wxGreen,
                    trackColor = wxTrack()
                )

                updateError.value?.let { err ->
                    Spacer(Modifier.height(8.dp))
                    Text(err, fontSize = 12.sp, color = wxRed)
                }
            }
        }
    }
}

/**
 * Starts the APK download for the version in updateInfo and reports progress and outcome only by
 * writing the passed states. It is meant to run on the main thread, since it sets Compose state
 * before launching.
 */
internal fun startSystemDownload(
    scope: CoroutineScope,
    updateDownloading: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    downloadProgress: MutableState<Int>,
    updateError: MutableState<String?>,
    showDownloadDialog: MutableState<Boolean>,
    context: Context,
    updateInfo: MutableState<UpdateManager.VersionInfo?>
) {
    // Without version info there is nothing to download, so it returns without touching any state.
    val info = updateInfo.value ?: return
    // A second call while updateDownloading is true does nothing, so repeated taps never start
    // parallel downloads.
    if (!updateDownloading.value) {
        updateDownloading.value = true
        downloading.value = true
        // Progress and error are reset, and the dialog is opened, before the coroutine starts. The
        // dialog therefore first shows the connecting text and no leftover error.
        downloadProgress.value = 0
        updateError.value = null
        showDownloadDialog.value = true
        scope.launch {
            // A downloadUrl that starts with "http" is used as is. A relative value, such as
            // "files/app.apk", is appended after a slash to the fixed update host. A null or empty
            // value falls back to the host's default APK path.
            val downloadUrl = if (!info.downloadUrl.isNullOrEmpty()) {
                if (info.downloadUrl!!.startsWith("http")) {
                    info.downloadUrl!!
                } else {
                    "https://updates.example:8443/${info.downloadUrl}"
                }
            } else {
                "https://updates.example:8443/static/pelneza.apk"
            }
            // Each progress callback launches a small coroutine on Dispatchers.Main, so
            // downloadProgress is written on the main thread whatever thread downloadApk reports
            // from.
            val apkFile = UpdateManager.downloadApk(downloadUrl, context) { progress ->
                scope.launch(Dispatchers.Main, block = DownloadProgressUpdater(progress, downloadProgress))
            }
            // Both busy flags are cleared before the result is checked, so a failed download can
            // be retried straight away.
            downloading.value = false
            updateDownloading.value = false
            if (apkFile != null) {
                showDownloadDialog.value = false
                // The progress dialog is closed before installation. If installApk returns false,
                // the message points the user to opening the downloaded APK by hand.
                val installed = UpdateManager.installApk(context, apkFile)
                if (!installed) {
                    updateError.value = "安装失败，请手动打开下载的 APK"
                }
            } else {
                // A null file means the download failed, so the dialog closes and the network
                // error appears in the line under the About group.
                showDownloadDialog.value = false
                updateError.value = "下载失败，请检查网络"
            }
        }
    }
}

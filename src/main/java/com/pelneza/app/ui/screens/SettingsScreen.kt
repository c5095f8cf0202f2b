/*
 * Renders the settings screen: a fixed top bar and account card, then a scrolling column of
 * preference cards, update controls, nickname editing and logout, plus two dialogs drawn outside
 * the layout column. Screen-local Compose state drives the switches, the dialogs and the update
 * flow, while account values are read straight from AuthManager on each composition. Update
 * checking and downloading go through the two top-level functions at the end, reached via the
 * action objects built in the UI. Those functions share the same MutableState holders with the
 * screen, so progress and error text appear without any other channel. The update dialog opens
 * only after a check has filled updateInfo.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun SettingsScreen(
    chatViewModel: com.pelneza.app.viewmodel.ChatViewModel? = null,
    onBack: () -> Unit = {},
    onLogout: () -> Unit
) {
        // The theme flag is read once per composition, and every color below is picked from it, so
        // a theme change recolors the whole screen on the next recomposition.
        val isDark = com.pelneza.app.ui.theme.isInDarkTheme()
            // This scope is tied to the composition, so update coroutines launched on it are
            // cancelled when the screen leaves the tree.
            val scope = rememberCoroutineScope()
                // The context is captured here and later handed to the APK download and install
                // calls.
                val context = androidx.compose.ui.platform.LocalContext.current
                    val startBg = if (isDark) com.pelneza.app.ui.theme.backgroundStart else com.pelneza.app.ui.theme.lightBackgroundStart
                        val cardBg = if (isDark) com.pelneza.app.ui.theme.cardBackground else com.pelneza.app.ui.theme.lightCardBackground
                        val textPrimaryC = if (isDark) com.pelneza.app.ui.theme.textPrimary else com.pelneza.app.ui.theme.lightTextPrimary
                        val textSecondaryC = if (isDark) com.pelneza.app.ui.theme.textSecondary else com.pelneza.app.ui.theme.lightTextSecondary
                        val goldC = if (isDark) com.pelneza.app.ui.theme.goldPrimary else com.pelneza.app.ui.theme.lightGoldPrimary

    // These holders use remember, not rememberSaveable, so dialog visibility and typed text reset
    // on a configuration change such as rotation.
    val showNicknameDialog = remember { mutableStateOf(false) }
    val nicknameInput = remember { mutableStateOf("") }
    // The switch is seeded from AuthManager only on first composition, so later outside changes to
    // that flag do not show here until the screen is recreated.
    val invisibleOn = remember { mutableStateOf(com.pelneza.app.ui.theme.AuthManager.invisible) }
    // 隐藏通知栏「聊天服务运行中」常驻提示开关
    val hideNotifOn = remember { mutableStateOf(com.pelneza.app.ui.theme.AuthManager.hideServiceNotification) }

    // ===== 版本更新状态 =====
    val checkingUpdate = remember { mutableStateOf(false) }
    // updateInfo stays null until a check returns a version, and the update dialog needs it to be
    // non-null before it renders.
    val updateInfo = remember { mutableStateOf<com.pelneza.app.utils.UpdateManager.VersionInfo?>(null) }
    // One slot holds failure text and the up-to-date notice alike, so the text under the update
    // button shows whichever was written last.
    val updateError = remember { mutableStateOf<String?>(null) }
    // downloading gates the UI, disabling the check button and switching its label, while
    // updateDownloading below only stops a second download from starting.
    val downloading = remember { mutableStateOf(false) }
    // The progress value starts at 0 and is reset to 0 at the start of each download.
    val downloadProgress = remember { mutableStateOf(0) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // 防止重复启动下载
    val updateDownloading = remember { mutableStateOf(false) }

    // The account card sits outside the scroller, and the inner column takes weight(1f), so only
    // the middle settings scroll while the top bar and account card stay fixed.
    Column(modifier = Modifier.fillMaxSize().background(startBg)) {
        com.pelneza.app.ui.components.WxTopBar(
            title = "设置",
            onBack = onBack,
        )

        // 用户信息卡片
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("账号信息", color = textPrimaryC, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(12.dp))
                // The nickname falls back to the username and then to a dash, so an account with
                // no nickname still shows a readable name.
                InfoRow("昵称", com.pelneza.app.ui.theme.AuthManager.nickname ?: com.pelneza.app.ui.theme.AuthManager.username ?: "-", textPrimaryC, textSecondaryC)
                InfoRow("用户名", com.pelneza.app.ui.theme.AuthManager.username ?: "-", textPrimaryC, textSecondaryC)
                // userId is shown through toString with no dash fallback, unlike the other rows.
                InfoRow("用户ID", com.pelneza.app.ui.theme.AuthManager.userId.toString(), textPrimaryC, textSecondaryC)
                InfoRow("角色", com.pelneza.app.ui.theme.AuthManager.userRole ?: "-", textPrimaryC, textSecondaryC)
            }
        }

        // 中间区域放进滚动容器
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
        ) {

        // ===== 私密消息保留时长设置 =====
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("私密消息保留", color = textPrimaryC, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text("发送的私密消息在本地保留多久（0=永久保留）", color = textSecondaryC, fontSize = 11.sp)
                Spacer(modifier = Modifier.height(10.dp))
                // Each pair is seconds and its label, and 0 is the forever option named in the
                // hint text above.
                val options = listOf(5 to "5秒", 30 to "30秒", 60 to "1分钟", 300 to "5分钟", 0 to "永久保留")
                // This holder is remembered inside the card, seeded once from AuthManager, and
                // only its value decides which button is highlighted.
                val retentionSec = remember { mutableStateOf(com.pelneza.app.ui.theme.AuthManager.privateRetentionSeconds) }
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every button has weight 1f, so the five options share the row width equally.
                    for ((sec, label) in options) {
                        // Exactly one button is gold when the stored value matches an option. A
                        // stored value outside the list, such as 120, leaves all five
                        // unhighlighted.
                        val selected = retentionSec.value == sec
                        Button(
                            onClick = RetentionSecondsAction(sec, retentionSec),
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) goldC else cardBg,
                                contentColor = if (selected) Color.White else textSecondaryC
                            ),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 2.dp, vertical = 8.dp)
                        ) { Text(label) }
                    }
                }
            }
        }

        // ===== 隐身模式设置 =====
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("隐身模式", color = textPrimaryC, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("开启后好友/群成员看不到你在线", color = textSecondaryC, fontSize = 11.sp)
                }
                // The switch shows invisibleOn, and the handler gets both the view model, which
                // may be null, and the state holder.
                Switch(
                    checked = invisibleOn.value,
                    onCheckedChange = InvisibleToggleHandler(chatViewModel, invisibleOn),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = goldC,
                        uncheckedTrackColor = Color(0xFFBDBDBD)
                    )
                )
            }
        }

        // ===== 隐藏服务通知 设置 =====
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("隐藏服务通知", color = textPrimaryC, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("关闭通知栏「聊天服务运行中」常驻提示（不影响接收消息）", color = textSecondaryC, fontSize = 11.sp)
                }
                // This toggle gets only its state holder, with no view model, unlike the
                // invisibility switch above.
                Switch(
                    checked = hideNotifOn.value,
                    onCheckedChange = HideNotifToggleHandler(hideNotifOn),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = goldC,
                        uncheckedTrackColor = Color(0xFFBDBDBD)
                    )
                )
            }
        }

        // 版本信息
                         Card(
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(10.dp),
              colors = CardDefaults.cardColors(containerColor = cardBg)
          ) {
              Column(
                  modifier = Modifier.padding(16.dp)
              ) {
                  Text("版本信息", color = textPrimaryC, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                  Spacer(Modifier.height(8.dp))
                  Text("当前版本: 1.0.90 (190)", color = textSecondaryC, fontSize = 13.sp)
                  Spacer(Modifier.height(10.dp))
                  // The button is disabled while checking or downloading, which matches the early
                  // return in checkForUpdate, so clicks cannot stack.
                  Button(
                      onClick = CheckUpdateAction(scope, checkingUpdate, downloading, updateError, updateInfo, showUpdateDialog),
                      modifier = Modifier.fillMaxWidth(),
                      colors = ButtonDefaults.buttonColors(containerColor = goldC),
                      shape = RoundedCornerShape(10.dp),
                      enabled = !checkingUpdate.value && !downloading.value
                  ) {
                      // The label composable reads downloading, progress and checking state to
                      // pick its text, so it recomposes as those values change.
                      UpdateButtonLabel(downloading, downloadProgress, checkingUpdate)
                  }
                  // This shows real failures and also the up-to-date notice, because
                  // checkForUpdate writes both into updateError.
                  if (updateError.value != null) {
                      Spacer(Modifier.height(6.dp))
                      Text(updateError.value!!, color = textSecondaryC, fontSize = 12.sp)
                  }
              }
          }

          // Nickname update
        Button(
            onClick = {
                showNicknameDialog.value = true
                nicknameInput.value = com.pelneza.app.ui.theme.AuthManager.nickname ?: com.pelneza.app.ui.theme.AuthManager.username ?: ""
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = goldC)
        ) { Text("修改昵称") }

        // Sockets are closed first, then the auth state is cleared, then navigation runs, so
        // nothing is still connected under the old account when onLogout fires.
        Button(
            onClick = { com.pelneza.app.network.WsConnectionHolder.disconnectAll(); com.pelneza.app.ui.theme.AuthManager.logout(); onLogout() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
        ) { Text("退出登录") }

        // 底部信息
        Text(
            "彩聊 · 独立聊天服务，注册即用，消息端到端加密",
            modifier = Modifier.fillMaxWidth(),
            color = textSecondaryC,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        } // ← 滚动容器结束
    }

    // ===== 更新确认弹窗 =====
    if (showUpdateDialog.value && updateInfo.value != null) {
        // The dialog is drawn only while the flag is set and info is present, and dismissing it
        // clears the flag but leaves updateInfo in place.
        AlertDialog(
            onDismissRequest = DismissUpdateDialogAction(showUpdateDialog),
            title = { Text("发现新版本") },
            text = {
                Column {
                    Text("新版本: ${updateInfo.value!!.versionName} (${updateInfo.value!!.versionCode})")
                    Spacer(Modifier.height(6.dp))
                    // A blank update message is left out, so only the version line shows.
                    if (updateInfo.value!!.updateMessage.isNotBlank()) {
                        Text(updateInfo.value!!.updateMessage, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = SettingsStartDownloadAction(showUpdateDialog, scope, updateDownloading, downloading,
                        downloadProgress, updateError, context, updateInfo)
                ) { Text("更新", color = goldC) }
            },
            dismissButton = {
                TextButton(onClick = DismissUpdateDialogAction(showUpdateDialog)) {
                    Text("取消", color = textSecondaryC)
                }
            }
        )
    }

    // Nickname dialog
    if (showNicknameDialog.value) {
        // The text field starts with the value the open button wrote, which is the nickname, else
        // the username, else an empty string.
        AlertDialog(
            onDismissRequest = { showNicknameDialog.value = false },
            title = { Text("修改昵称") },
            text = {
                OutlinedTextField(
                    value = nicknameInput.value,
                    onValueChange = NicknameChangeHandler(nicknameInput),
                    placeholder = { Text("输入新昵称") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = SaveNicknameAction(chatViewModel, nicknameInput, showNicknameDialog)) { Text("保存", color = goldC) }
            },
            dismissButton = {
                TextButton(onClick = { showNicknameDialog.value = false }) { Text("取消", color = textSecondaryC) }
            }
        )
    }
}

/**
 * Lays out a label on the left and its value on the right across the full width, with the label in
 * the secondary color and the value in the primary color.
 */
@Composable
private fun InfoRow(label: String, value: String, textPrimary: Color, textSecondary: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = textSecondary, fontSize = 14.sp)
        Text(value, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Starts one version check on the given scope and reports its result by writing the shared state
 * holders rather than returning anything.
 */
internal fun checkForUpdate(
    scope: kotlinx.coroutines.CoroutineScope,
    checkingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    downloading: androidx.compose.runtime.MutableState<Boolean>,
    updateError: androidx.compose.runtime.MutableState<String?>,
    updateInfo: androidx.compose.runtime.MutableState<com.pelneza.app.utils.UpdateManager.VersionInfo?>,
    showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // A check already running, or a download in progress, makes a repeated call do nothing.
    if (checkingUpdate.value || downloading.value) return
    checkingUpdate.value = true
    updateError.value = null
    // The error callback is set before launching, so any error UpdateManager reports during
    // checkUpdate lands in this screen's updateError. Each check replaces the callback with one
    // that captures the current holder.
    com.pelneza.app.utils.UpdateManager.onCheckError = { msg ->
        updateError.value = "检查更新失败：$msg"
    }
    scope.launch {
        val info = com.pelneza.app.utils.UpdateManager.checkUpdate()
        // checkingUpdate is cleared before branching, so the button turns back on whether a
        // version was found or not.
        checkingUpdate.value = false
        // A non-null result stores the info and opens the dialog. A null result shows the
        // up-to-date notice only when the callback did not already write an error, so a failure
        // message is never covered by it.
        if (info != null) {
            updateInfo.value = info
            showUpdateDialog.value = true
        } else if (updateError.value == null) {
            updateError.value = "已是最新版本 (1.0.90)"
        }
    }
}

/**
 * Downloads the update APK and then tries to install it, reporting progress and errors through the
 * shared holders.
 */
internal fun startSystemDownload(
    scope: kotlinx.coroutines.CoroutineScope,
    updateDownloading: androidx.compose.runtime.MutableState<Boolean>,
    downloading: androidx.compose.runtime.MutableState<Boolean>,
    downloadProgress: androidx.compose.runtime.MutableState<Int>,
    updateError: androidx.compose.runtime.MutableState<String?>,
    context: android.content.Context,
    updateInfo: androidx.compose.runtime.MutableState<com.pelneza.app.utils.UpdateManager.VersionInfo?>
) {
    // updateDownloading blocks re-entry, for example a second tap on the dialog's confirm button
    // while a download is running.
    if (updateDownloading.value) return
    updateDownloading.value = true
    downloading.value = true
    downloadProgress.value = 0
    updateError.value = null
    scope.launch {
        // An empty downloadUrl falls back to a fixed default path. A value starting with "http",
        // which also covers https, is used as is. Any other value, such as "files/app.apk", gets
        // the fixed server base put in front of it.
        val url = updateInfo.value?.downloadUrl.orEmpty().let { u ->
            if (u.isNotEmpty()) (if (u.startsWith("http")) u else "https://chat.example:8443/$u")
            else "https://chat.example:8443/static/pelneza.apk"
        }
        // Each progress report launches a small coroutine on the screen scope that passes the
        // value to reportDownloadProgress along with the progress holder.
        val file = com.pelneza.app.utils.UpdateManager.downloadApk(url, context) { p ->
            scope.launch { reportDownloadProgress(p, downloadProgress) }
        }
        // Both flags are cleared before the install step, so the button turns back on whatever the
        // download and install outcome is.
        downloading.value = false
        updateDownloading.value = false
        // A null file means the download failed. Otherwise the install result decides whether the
        // error text is cleared or set to the manual-install hint.
        if (file != null) {
            val ok = com.pelneza.app.utils.UpdateManager.installApk(context, file)
            if (ok) updateError.value = null else updateError.value = "安装失败，请手动打开下载的 APK"
        } else {
            updateError.value = "下载失败，请检查网络"
        }
    }
}

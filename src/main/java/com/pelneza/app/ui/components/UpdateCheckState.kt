/*
 * Shows an update prompt once per new version. A launched effect asks UpdateManager for newer
 * version info. It records the version code in a process-wide holder and stores the info in
 * remembered state, which makes an AlertDialog appear. Confirming clears the dialog and downloads
 * the APK in the composable's coroutine scope. If the download returns a result, it is passed to
 * the installer.
 */
package com.pelneza.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelneza.app.utils.UpdateManager
import kotlinx.coroutines.launch

private object UpdateCheckState {
    /**
     * Shared by every ChatUpdateChecker in the process; the -1 start means no version has been
     * shown yet.
     */
    @Volatile var lastNotifiedCode: Int = -1
}

/** 进入聊天页时静默检查更新；同一新版本在本进程内只提示一次。 */
@Composable
fun ChatUpdateChecker() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<UpdateManager.VersionInfo?>(null) }
    LaunchedEffect(Unit) {
        val v = UpdateManager.checkUpdate() ?: return@LaunchedEffect
        if (v.versionCode != UpdateCheckState.lastNotifiedCode) {
            UpdateCheckState.lastNotifiedCode = v.versionCode
            info = v
        }
    }
    val v = info ?: return
    AlertDialog(
        onDismissRequest = { info = null },
        title = { Text("发现新版本") },
        text = { Text("新版本: ${v.versionName} (${v.versionCode})\n${v.updateMessage}") },
        confirmButton = {
            TextButton(onClick = {
                info = null
                val u = v.downloadUrl ?: "static/pelneza.apk"
                scope.launch {
                    // Absolute http(s) URLs are used as they are; any other path is resolved
                    // against a fixed base.
                    UpdateManager.downloadApk(if (u.startsWith("http")) u else "https://updates.example:8443/$u", context)
                        ?.let { UpdateManager.installApk(context, it) }
                }
            }) { Text("立即下载") }
        },
        dismissButton = { TextButton(onClick = { info = null }) { Text("取消") } }
    )
}

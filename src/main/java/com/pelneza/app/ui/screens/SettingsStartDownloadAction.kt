/*
 * Click action that closes the update dialog and then starts the download by forwarding all of its
 * states, the scope and the context to startSystemDownload.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelneza.app.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

internal class SettingsStartDownloadAction(
    private val showUpdateDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val updateDownloading: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val downloadProgress: MutableState<Int>,
    private val updateError: MutableState<String?>,
    private val context: Context,
    private val updateInfo: MutableState<UpdateManager.VersionInfo?>
) : () -> Unit {
    override fun invoke() {
        // Hides the dialog before the download starts, so it stays closed even if starting throws.
        showUpdateDialog.value = false
        // The progress, error and downloading states pass through unchanged, so
        // startSystemDownload decides how they change.
        startSystemDownload(scope, updateDownloading, downloading, downloadProgress, updateError, context, updateInfo)
    }
}

/*
 * Callback for starting the update download. It hides the update dialog, then passes the screen's
 * scope, context and download-related state holders to startSystemDownload, which updates those
 * holders itself.
 */
package com.pelneza.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelneza.app.utils.UpdateManager

import kotlinx.coroutines.CoroutineScope

internal class StartDownloadAction(
    private val showUpdateDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val updateDownloading: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val downloadProgress: MutableState<Int>,
    private val updateError: MutableState<String?>,
    private val showDownloadDialog: MutableState<Boolean>,
    private val context: Context,
    private val updateInfo: MutableState<UpdateManager.VersionInfo?>
) : () -> Unit {
    override fun invoke() {
        // The update dialog is hidden before startSystemDownload runs, so it is already closed
        // before the download routine receives control.
        showUpdateDialog.value = false
        startSystemDownload(
            scope,
            updateDownloading,
            downloading,
            downloadProgress,
            updateError,
            showDownloadDialog,
            context,
            updateInfo
        )
    }
}

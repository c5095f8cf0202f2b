/*
 * Starts camera capture from the media chooser. It first hides the chooser, then passes the
 * permission launcher, the capture launcher, the target Uri state and the hint state to
 * startCamera.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraAction(
    private val showMediaChooserState: MutableState<Boolean>,
    private val context: Context,
    private val cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUriState: MutableState<Uri?>,
    private val hintState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Hiding comes first, so the chooser is already closed when startCamera begins its
        // permission or camera launch.
        setShowMediaChooser(showMediaChooserState, false)
        startCamera(
            context = context,
            permLauncher = cameraPermLauncher,
            cameraLauncher = cameraLauncher,
            cameraUri = cameraUriState,
            hint = hintState
        )
    }
}

package com.pelneza.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class CameraAvatarAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val showAvatarMenuState: MutableState<Boolean>,
    private val toastState: MutableState<String>,
    private val cameraUriState: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Adapts the camera option to a no-arg click handler; all work, including setting
        // cameraUriState, is left to takeAvatarPhoto.
        takeAvatarPhoto(context, cameraLauncher, showAvatarMenuState, toastState, cameraUriState)
    }
}

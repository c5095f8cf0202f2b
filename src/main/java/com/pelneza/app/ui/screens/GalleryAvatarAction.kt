package com.pelneza.app.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class GalleryAvatarAction(
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The wildcard MIME type restricts the picker to images of any subtype.
        avatarPicker.launch("image/*")
    }
}

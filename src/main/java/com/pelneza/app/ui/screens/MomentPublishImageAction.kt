/*
 * Callable that clears the media chooser flag, then launches the picker filtered to image MIME
 * types.
 */
package com.pelneza.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class MomentPublishImageAction(
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showMediaChooser: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMediaChooser.value = false
        // This launcher returns a list of Uris.
        imagePicker.launch("image/*")
    }
}

/*
 * Callable that clears the media chooser flag, then launches the picker filtered to video MIME
 * types.
 */
package com.pelneza.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class MomentPublishVideoAction(
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showMediaChooser: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMediaChooser.value = false
        // This launcher returns a single nullable Uri.
        videoPicker.launch("video/*")
    }
}

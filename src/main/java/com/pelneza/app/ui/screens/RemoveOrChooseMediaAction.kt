/*
 * With a null uri, the tap opens the media chooser. With a uri, it removes the first matching
 * entry from the shared list.
 */
package com.pelneza.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveOrChooseMediaAction(
    private val uri: Uri?,
    private val uris: SnapshotStateList<Uri>,
    private val showMediaChooserState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (uri == null) setShowMediaChooser(showMediaChooserState, true) else uris.remove(uri)
    }
}

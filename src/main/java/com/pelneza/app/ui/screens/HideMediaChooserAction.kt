/*
 * Closes the media chooser by setting its shared show flag to false when invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideMediaChooserAction(
    private val showMediaChooserState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowMediaChooser(showMediaChooserState, false)
    }
}

/*
 * Removes the attached video by writing null into the shared video Uri state on invoke.
 */
package com.pelneza.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

internal class ClearVideoAction(
    private val videoUriState: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        setVideoUriValue(videoUriState, null)
    }
}

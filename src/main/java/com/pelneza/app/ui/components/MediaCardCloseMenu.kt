/*
 * Callback that closes the media menu by setting its shared showMediaMenu flag false.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class MediaCardCloseMenu(private val showMediaMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMediaMenu.value = false
    }
}

/*
 * Action that only hides the background dialog by setting its shared state to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ChatRoomScreenCloseBgDialog(
    private val showBgDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBgDialog.value = false
    }
}

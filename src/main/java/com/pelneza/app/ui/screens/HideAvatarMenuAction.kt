/*
 * Closes the avatar menu by clearing its visibility flag, as a plain click handler.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAvatarMenuAction(
    private val showAvatarMenuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAvatarMenuState.value = false
    }
}

/*
 * Callback object that closes the link menu by clearing its shared flag.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardCloseMenu(private val showLinkMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLinkMenu.value = false
    }
}

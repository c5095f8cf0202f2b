/*
 * Link-menu action that closes the menu through the shared flag, then hands the stored context and
 * url to copyLink.
 */
package com.pelneza.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LinkCardCopyLinkAction(
    private val showLinkMenu: MutableState<Boolean>,
    private val context: Context,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        showLinkMenu.value = false
        copyLink(context, url)
    }
}

/*
 * Link-menu action that clears the menu flag first, then passes the stored context and url to
 * shareLink.
 */
package com.pelneza.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LinkCardShareLinkAction(
    private val showLinkMenu: MutableState<Boolean>,
    private val context: Context,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        showLinkMenu.value = false
        shareLink(context, url)
    }
}

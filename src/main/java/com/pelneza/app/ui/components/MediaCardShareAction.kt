/*
 * Media-menu action that clears the menu flag first, then hands the stored context and url to
 * shareMediaLink.
 */
package com.pelneza.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MediaCardShareAction(
    private val showMediaMenu: MutableState<Boolean>,
    private val context: Context,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        showMediaMenu.value = false
        shareMediaLink(context, url)
    }
}

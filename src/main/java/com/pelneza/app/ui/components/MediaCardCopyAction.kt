/*
 * Media-menu action that closes the menu, then puts the url on the system clipboard as a
 * plain-text clip and shows a short toast.
 */
package com.pelneza.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class MediaCardCopyAction(
    private val context: Context,
    private val url: String,
    private val showMediaMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMediaMenu.value = false
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip carries the url unchanged under a fixed label.
        cm.setPrimaryClip(ClipData.newPlainText("链接", url))
        Toast.makeText(context, "已复制链接", Toast.LENGTH_SHORT).show()
    }
}

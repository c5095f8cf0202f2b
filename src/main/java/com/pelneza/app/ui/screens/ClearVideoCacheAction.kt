/*
 * Callback that clears the video resolve cache and then shows a short toast, so the message
 * appears only after the clear call returns.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

import com.pelneza.app.ui.components.clearVideoResolveCache

internal class ClearVideoCacheAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        clearVideoResolveCache()
        Toast.makeText(context, "视频缓存已清除", Toast.LENGTH_SHORT).show()
    }
}

/*
 * A no-argument callback that passes its captured context and bitmap to copyImageToClipboard when
 * invoked.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal class CopyImageAction(
    private val context: Context,
    private val bmp: Bitmap,
) : () -> Unit {
    override fun invoke() = copyImageToClipboard(context, bmp)

}

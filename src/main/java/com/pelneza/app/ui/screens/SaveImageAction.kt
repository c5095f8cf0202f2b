/*
 * A no-argument callback that passes its captured bitmap to saveImageToGallery.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal class SaveImageAction(
    private val context: Context,
    private val bmp: Bitmap,
) : () -> Unit {
    override fun invoke() = saveImageToGallery(context, bmp)

}

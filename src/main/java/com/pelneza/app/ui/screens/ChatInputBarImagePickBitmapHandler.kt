/*
 * Stores each picked image bitmap in the shared editingBitmap state, replacing any earlier one.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

/** 图片选择回调的 non-SAM 类。 */
class ChatInputBarImagePickBitmapHandler(
    private val editingBitmap: MutableState<Bitmap?>
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        editingBitmap.value = bmp
    }
}

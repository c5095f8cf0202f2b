/*
 * Stores each bitmap the camera delivers in the shared editingBitmap state, replacing any earlier
 * one.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

/** 相机拍摄回调的 non-SAM 类。 */
class ChatInputBarCameraBitmapHandler(
    private val editingBitmap: MutableState<Bitmap?>
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        editingBitmap.value = bmp
    }
}

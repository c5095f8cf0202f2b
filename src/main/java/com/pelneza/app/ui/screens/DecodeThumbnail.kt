/*
 * Decodes a Base64 thumbnail string into a bitmap and stores it in Compose state, leaving the
 * state unchanged on any failure.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.MutableState

fun decodeThumbnail(raw: String, thumbBmp: MutableState<Bitmap?>) {
        try {
            val bytes = Base64.decode(raw, Base64.NO_WRAP)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp != null) thumbBmp.value = bmp
        } catch (_: Exception) {}
    }

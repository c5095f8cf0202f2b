/*
 * Passes the current QR bitmap to the save callback; when no bitmap is held, nothing happens.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal class SaveQrAction(
    private val onSave: (Bitmap) -> Unit,
    private val qrState: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        qrState.value?.let { onSave(it) }
    }
}

/*
 * Callable that discards the edit result by setting its shared bitmap state to null.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal class ClearEditResultAction(
    private val editResult: MutableState<Bitmap?>
) : () -> Unit {
    override fun invoke() {
        editResult.value = null
    }
}

/*
 * Saves the edited bitmap to the gallery through saveImageToGallery, then clears the edit result
 * state once that call returns.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class SaveEditedImage(
    private val context: Context,
    private val edited: Bitmap,
    private val editResult: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() = run {
        saveImageToGallery(context, edited)
        editResult.value = null
    }

}

/*
 * Sends the previewed image through the view model, passing the current pendingImageOriginal flag,
 * then clears the pending bitmap and URI states.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pelneza.app.viewmodel.ChatViewModel

/** 发送图片回调的 non-SAM 类。 */
class ChatInputBarSendImageAction(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val previewUri: Uri,
    private val pendingImageOriginal: MutableState<Boolean>,
    private val pendingImageBitmap: MutableState<Bitmap?>,
    private val pendingImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        viewModel.sendImageFromUri(context, previewUri, pendingImageOriginal.value)
        // Clearing happens after the send call. previewUri was captured at construction, so
        // resetting pendingImageUri does not change what was sent.
        pendingImageBitmap.value = null
        pendingImageUri.value = null
    }
}

/*
 * Sends an edited bitmap to the chat. It encodes the bitmap as JPEG in memory, hands the bytes to
 * the view model, shows a sent toast and then clears the edit result.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel
import java.io.ByteArrayOutputStream

internal class SendEditedImage(
    private val edited: Bitmap,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val editResult: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() = run {
        val baos = ByteArrayOutputStream()
        // Quality is 92 on the 0 to 100 scale, and the encoded bytes collect in baos for the send.
        edited.compress(Bitmap.CompressFormat.JPEG, 92, baos)
        viewModel.sendImage(baos.toByteArray())
        Toast.makeText(context, "已发送到聊天", Toast.LENGTH_SHORT).show()
        editResult.value = null
    }

}

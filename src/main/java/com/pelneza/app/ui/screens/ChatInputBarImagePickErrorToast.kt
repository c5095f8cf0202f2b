/*
 * Shows a short toast with the image-pick error message appended after a fixed Chinese prefix.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

/** 图片选择错误回调的 non-SAM 类。 */
class ChatInputBarImagePickErrorToast(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, "图片打开失败：$msg", Toast.LENGTH_SHORT).show()
    }
}

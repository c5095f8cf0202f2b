/*
 * Delete-result callback that shows a short toast, one text on success and, on failure, a text
 * with the info appended.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

internal class DeleteResultCallback(
    private val context: Context
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, info: String) {
        Toast.makeText(context, if (success) "\u5DF2\u5220\u9664" else "\u5220\u9664\u5931\u8D25: $info", Toast.LENGTH_SHORT).show()
    }
}

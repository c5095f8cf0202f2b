/*
 * The forward result callback does nothing on success and shows a short toast with the fixed
 * failure text on failure.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast

internal class ForwardResultToast(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = if (success) Unit else
        Toast.makeText(context, "转发失败", Toast.LENGTH_SHORT).show()

}

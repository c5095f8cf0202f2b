/*
 * Function object that forwards each call straight to the wrapped dismiss callback.
 */
package com.pelneza.app.ui.screens

internal class MomentImagePreviewDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}

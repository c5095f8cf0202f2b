/*
 * Wraps the given callback as a no-argument function that forwards each call to it.
 */
package com.pelneza.app.ui.screens

class CancelAction(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() = onCancel()
}

/*
 * Callback wrapper that forwards each call to the supplied onBack function.
 */
package com.pelneza.app.ui.screens

internal class LeaveBackAction(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        onBack.invoke()
    }
}

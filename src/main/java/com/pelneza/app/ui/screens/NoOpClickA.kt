/*
 * Holds a no-argument callback object whose invoke does nothing.
 */
package com.pelneza.app.ui.screens

private object NoOpClickA : () -> Unit {
    override fun invoke() {}
}

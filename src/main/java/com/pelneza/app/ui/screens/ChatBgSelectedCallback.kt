/*
 * Result callback for setting a background; it ignores the success flag.
 */
package com.pelneza.app.ui.screens

internal object ChatBgSelectedCallback : (Boolean) -> Unit {
    override fun invoke(_success: Boolean) = Unit
}

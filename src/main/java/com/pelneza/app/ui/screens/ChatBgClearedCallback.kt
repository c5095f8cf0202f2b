/*
 * Result callback for clearing a background; it ignores the success flag.
 */
package com.pelneza.app.ui.screens

internal object ChatBgClearedCallback : (Boolean) -> Unit {
    override fun invoke(_success: Boolean) = Unit
}

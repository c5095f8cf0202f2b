/*
 * Serves as a completion callback that ignores its success flag entirely.
 */
package com.pelneza.app.ui.screens

internal object ClearConfirmCallback : (Boolean) -> Unit { override fun invoke(success: Boolean) {} }

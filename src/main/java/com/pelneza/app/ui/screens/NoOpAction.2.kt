package com.pelneza.app.ui.screens

/**
 * Shared do-nothing callback for any place expecting a () -> Unit.
 */
internal object NoOpAction : () -> Unit { override fun invoke() {} }

package com.pelneza.app.ui.screens

/**
 * Shared no-op callback; a single instance, so every use compares equal.
 */
internal object EmptyAction : () -> Unit { override fun invoke() = Unit }

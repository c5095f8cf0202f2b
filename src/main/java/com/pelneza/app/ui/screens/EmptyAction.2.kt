package com.pelneza.app.ui.screens

/**
 * A stateless shared no-op for callers that need a non-null callback.
 */
internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}

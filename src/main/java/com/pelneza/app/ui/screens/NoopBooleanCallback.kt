/*
 * A shared Boolean callback that does nothing with the value it receives.
 */
package com.pelneza.app.ui.screens

internal object NoopBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}

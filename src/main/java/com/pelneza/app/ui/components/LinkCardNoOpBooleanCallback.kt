/*
 * Single shared callback that accepts a Boolean and ignores it entirely.
 */
package com.pelneza.app.ui.components

internal object LinkCardNoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}

/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.pelneza.app.ui.screens

internal class EmptyMomentPublishAction : () -> Unit {
    override fun invoke() = Unit
}

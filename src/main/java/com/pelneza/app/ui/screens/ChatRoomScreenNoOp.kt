/*
 * Shared do-nothing handler for places where a callback is required but nothing should happen.
 */
package com.pelneza.app.ui.screens

internal object ChatRoomScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}

/*
 * A no-argument callback that does nothing, fitting the onLeft parameter type.
 */
package com.pelneza.app.viewmodel

internal object LeaveGroupNoOp : () -> Unit {
    override fun invoke() {
        // no-op
    }
}

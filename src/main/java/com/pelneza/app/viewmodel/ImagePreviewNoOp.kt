/*
 * A String callback that discards its message and does nothing.
 */
package com.pelneza.app.viewmodel

internal object ImagePreviewNoOp : (String) -> Unit {
    override fun invoke(message: String) {
        // no-op
    }
}

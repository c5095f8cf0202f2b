/*
 * Sets the shared crop corner index to -1 when invoked, clearing the earlier selection.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

class ResetDragCorner(private val cropDragCorner: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        cropDragCorner.value = -1
    }
}

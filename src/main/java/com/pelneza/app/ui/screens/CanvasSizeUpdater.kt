/*
 * Converts a measured integer pixel size into a float Size and stores it in shared state for later
 * coordinate math.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

class CanvasSizeUpdater(private val canvasSize: MutableState<Size>) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        canvasSize.value = Size(size.width.toFloat(), size.height.toFloat())
    }
}

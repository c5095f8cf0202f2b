/*
 * At drag start, picks which crop corner the touch grabbed. It maps the image-space crop rect to
 * screen space and finds the corner nearest the touch within 80 px. It stores that corner's index
 * in shared state for the drag handler, or 4 when no corner is close enough.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class CropCornerSelector(
    private val cropRect: MutableState<Rect?>,
    private val scale: Float,
    private val dx: Float,
    private val dy: Float,
    private val cropDragCorner: MutableState<Int>
) : (Offset) -> Unit {
    override fun invoke(start: Offset) {
        val cr = cropRect.value ?: return
        val tl = toScreen(scale, dx, dy, Offset(cr.left, cr.top))
        val br = toScreen(scale, dx, dy, Offset(cr.right, cr.bottom))
        // Index order is 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, matching the
        // cases in the drag handler.
        val corners = listOf(
            Offset(tl.x, tl.y), Offset(br.x, tl.y),
            Offset(br.x, br.y), Offset(tl.x, br.y)
        )
        var nearest = -1
        // Only distances strictly under 80 count, and a tie keeps the earlier index.
        var minDistance = 80f
        for (i in corners.indices) {
            val d = (corners[i] - start).getDistance()
            if (d < minDistance) { minDistance = d; nearest = i }
        }
        // 4 means no corner was hit: the whole rect is moved
        cropDragCorner.value = if (nearest >= 0) nearest else 4
    }
}

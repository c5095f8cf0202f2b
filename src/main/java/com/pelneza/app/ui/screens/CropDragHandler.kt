/*
 * Moves a crop corner or the whole crop rect as the finger drags. Each event converts the touch
 * position to image coordinates and updates the edges chosen by cropDragCorner, which the corner
 * selector set earlier. It then clamps every edge to the image and enforces a minimum width and
 * height of 60 by moving one edge of each pair.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange

class CropDragHandler(
    private val imgW: Float,
    private val imgH: Float,
    private val cropRect: MutableState<Rect?>,
    private val dx: Float,
    private val scale: Float,
    private val dy: Float,
    private val cropDragCorner: MutableState<Int>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        // Consuming the change keeps other pointer handlers from also acting on this drag.
        change.consume()
        val cr = cropRect.value ?: return
        val pos = toImage(dx, scale, dy, change.position)
        var l = cr.left
        var t = cr.top
        var r = cr.right
        var b = cr.bottom
        val corner = cropDragCorner.value
        // Any value other than 0 to 3, including 4 or the reset value -1, moves the whole rect.
        when (corner) {
            0 -> { l = pos.x; t = pos.y }
            1 -> { r = pos.x; t = pos.y }
            2 -> { r = pos.x; b = pos.y }
            3 -> { l = pos.x; b = pos.y }
            else -> {
                // No corner grabbed: move the whole rect, keeping its size
                val w = r - l; val h = b - t
                // Centre the rect on the finger, stopping at the image border so the size holds.
                l = (pos.x - w / 2).coerceIn(0f, (imgW - w).coerceAtLeast(0f)); r = w + l
                t = (pos.y - h / 2).coerceIn(0f, (imgH - h).coerceAtLeast(0f)); b = h + t
            }
        }
        // Clamping after the switch stops a dragged corner at the image border.
        l = l.coerceIn(0f, imgW); r = r.coerceIn(0f, imgW)
        t = t.coerceIn(0f, imgH); val b2 = b.coerceIn(0f, imgH)
        // If the rect is too narrow, a left corner (0 or 3) keeps the right edge and sets left to
        // 60 before it; any other case keeps left and sets right to left + 60. For example, corner
        // 0 with l=100 and r=130 gives L=70 and R=130.
        val L = if (r - l < 60) if (corner == 0 || corner == 3) r - 60 else l else l
        val R = if (r - l < 60) if (corner == 0 || corner == 3) r else l + 60 else r
        // Top corners (0, 1) keep the bottom and move the top up; other cases extend the bottom,
        // so corner 2 with t=50 and b2=80 gives B=110.
        val T = if (b2 - t < 60) if (corner == 0 || corner == 1) b2 - 60 else t else t
        val B = if (b2 - t < 60) if (corner == 0 || corner == 1) b2 else t + 60 else b2
        cropRect.value = Rect(L, T, R, B)
    }
}

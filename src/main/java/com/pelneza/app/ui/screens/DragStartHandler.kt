/*
 * At drag start, maps the touch into image coordinates. For the draw and mosaic tools it begins a
 * new live stroke at that point. For other tools it hit-tests the edit ops and stores the hit
 * index.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val dx: Float,
    private val scale: Float,
    private val dy: Float,
    private val tool: MutableState<EditorTool>,
    private val liveStroke: MutableState<List<Offset>>,
    private val ops: MutableState<List<EditOp>>,
    private val dragIndex: MutableState<Int>,
    private val dragOffset: MutableState<Offset>
) : (Offset) -> Unit {
    override fun invoke(start: Offset) {
        val ip = toImage(dx, scale, dy, start)
        when (tool.value) {
            EditorTool.DRAW, EditorTool.MOSAIC -> liveStroke.value = listOf(ip)
            else -> {
                val hit = hitTest(ops.value, ip)
                dragIndex.value = hit
                // A negative index means nothing was hit, and the old offset is then left
                // unchanged.
                if (hit >= 0) dragOffset.value = Offset.Zero
            }
        }
    }
}

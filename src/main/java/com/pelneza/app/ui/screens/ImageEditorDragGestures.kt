/*
 * Turns pointer drags on the editor canvas into edits, working in image pixels by inverting the
 * mapping screen = image * scale + (dx, dy). In crop mode, drags resize cropRect through the edge
 * index chosen at drag start. Otherwise the current tool decides what a drag does. Draw and mosaic
 * drags build liveStroke, which is committed as one EditOp.Stroke. Other tools move a hit text or
 * sticker op, whose accumulated dragOffset is folded into a new ops list handed to rerender at
 * drag end. The start, drag and end callbacks share state only through the passed MutableState
 * fields.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * In crop mode, drags move the crop rectangle's corners; otherwise they draw brush/mosaic
 * strokes or move the text/sticker op under the pointer.
 */
internal suspend fun PointerInputScope.detectImageEditorGestures(
    cropMode: MutableState<Boolean>,
    cropRect: MutableState<Rect?>,
    scale: Float,
    dx: Float,
    dy: Float,
    cropDragCorner: MutableState<Int>,
    imgW: Float,
    imgH: Float,
    tool: MutableState<EditorTool>,
    liveStroke: MutableState<List<Offset>>,
    ops: MutableState<List<EditOp>>,
    dragIndex: MutableState<Int>,
    dragOffset: MutableState<Offset>,
    brushColor: MutableState<Int>,
    brushWidth: MutableState<Float>,
    redoOps: MutableState<List<EditOp>>,
    scope: CoroutineScope,
    srcBitmap: MutableState<Bitmap>,
    mosaicSrc: MutableState<Bitmap>,
    displayed: MutableState<Bitmap>,
) {
    // The branch is chosen once per call, because each detectDragGestures call keeps looping over
    // gestures. A later change to cropMode, scale, dx or dy takes effect only when this function
    // is called again.
    if (cropMode.value) {
        detectDragGestures(
            onDragStart = { start ->
                val edge = with(cropRect.value ?: return@detectDragGestures) {
                    hitCropEdge(
                        start.x, start.y,
                        topLeft.x * scale + dx, topLeft.y * scale + dy,
                        bottomRight.x * scale + dx, bottomRight.y * scale + dy,
                    )
                }
                cropDragCorner.value = edge
            },
            onDragEnd = { cropDragCorner.value = -1 },
            onDrag = { change, delta ->
                change.consume()
                val i = cropDragCorner.value
                if (i >= 0) {
                    // Screen delta divided by scale gives image pixels; at scale 2, a 30 px finger
                    // move shifts an edge by 15 image px.
                    val d = delta / scale
                    // Indices 0–3 move the left, top, right and bottom edges. Each edge stops min
                    // image pixels short of the opposite one, so the rect never inverts or collapses.
                    val min = 60f
                    val r = cropRect.value ?: return@detectDragGestures
                    cropRect.value = when (i) {
                        0 -> r.copy(left = (r.left + d.x).coerceAtMost(r.right - min))
                        1 -> r.copy(top = (r.top + d.y).coerceAtMost(r.bottom - min))
                        2 -> r.copy(right = (r.right + d.x).coerceAtLeast(r.left + min))
                        3 -> r.copy(bottom = (r.bottom + d.y).coerceAtLeast(r.top + min))
                        // Index 4 ignores the delta and snaps to a square of side min(width,
                        // height), at least 48, around the current center, clamped to the image.
                        // For example, a 200x100 rect centered at (150,150) becomes
                        // (100,100)-(200,200).
                        4 -> {
                            val c = r.center
                            val half = ((r.right - r.left).coerceAtMost(r.bottom - r.top) / 2f)
                                .coerceAtLeast(24f)
                            Rect(
                                (c.x - half).coerceIn(0f, imgW),
                                (c.y - half).coerceIn(0f, imgH),
                                (c.x + half).coerceIn(0f, imgW),
                                (c.y + half).coerceIn(0f, imgH),
                            )
                        }
                        else -> r
                    }
                }
            },
        )
    } else {
        detectDragGestures(
            onDragStart = { start: Offset ->
                val ix = (start.x - dx) / scale
                val iy = (start.y - dy) / scale
                when (tool.value) {
                    // A new stroke starts from the touch point converted to image coordinates.
                    EditorTool.DRAW, EditorTool.MOSAIC -> liveStroke.value = listOf(Offset(ix, iy))
                    else -> {
                        // indexOfLast lets the most recently added op win when hit boxes overlap.
                        // For example, a text op at (100,100) is hit by image points with x from
                        // 80 to 320 and y from 80 to 160.
                        val hitI = ops.value.indexOfLast { op ->
                            when (op) {
                                is EditOp.TextOp -> ix in (op.x - 20)..(op.x + 220) &&
                                    iy in (op.y - 20)..(op.y + 60)
                                is EditOp.StickerOp -> ix in (op.x - 40)..(op.x + 300) &&
                                    iy in (op.y - 40)..(op.y + 200)
                                else -> false
                            }
                        }
                        // A value of -1 means nothing was grabbed, so onDrag ignores the move and
                        // onDragEnd skips the update.
                        if (hitI >= 0) {
                            dragIndex.value = hitI
                            dragOffset.value = Offset.Zero
                        } else {
                            dragIndex.value = -1
                        }
                    }
                }
            },
            onDragEnd = {
                when (tool.value) {
                    EditorTool.DRAW, EditorTool.MOSAIC -> {
                        // A gesture that produced no points commits nothing, so no empty Stroke
                        // enters ops.
                        if (liveStroke.value.isNotEmpty()) {
                            commit(
                                redoOps, ops, scope, srcBitmap, mosaicSrc, displayed,
                                EditOp.Stroke(
                                    liveStroke.value, brushColor.value, brushWidth.value,
                                    mosaic = tool.value == EditorTool.MOSAIC,
                                ),
                            )
                        }
                        // The stroke is cleared whether or not it was committed, ready for the
                        // next gesture.
                        liveStroke.value = emptyList()
                    }
                    else -> {
                        // A tap that grabbed an op but never moved it causes no rerender.
                        if (dragIndex.value >= 0 && dragOffset.value != Offset.Zero) {
                            val idx = dragIndex.value
                            val off = dragOffset.value
                            // The new op goes into a copied list; ops.value itself is not edited
                            // in place, and rerender receives the copy.
                            val next = ops.value.toMutableList()
                            when (val o = next[idx]) {
                                is EditOp.TextOp -> next[idx] = o.copy(x = o.x + off.x, y = o.y + off.y)
                                is EditOp.StickerOp -> next[idx] = o.copy(x = o.x + off.x, y = o.y + off.y)
                                else -> {}
                            }
                            rerender(scope, srcBitmap, mosaicSrc, ops, displayed, next)
                        }
                        dragIndex.value = -1
                        dragOffset.value = Offset.Zero
                    }
                }
            },
            onDragCancel = {
                liveStroke.value = emptyList()
                dragIndex.value = -1
            },
            onDrag = { change, delta ->
                change.consume()
                when (tool.value) {
                    EditorTool.DRAW, EditorTool.MOSAIC -> {
                        // Each move adds the pointer's position rather than the delta, so the
                        // stroke follows the finger exactly.
                        liveStroke.value = liveStroke.value +
                            toImage(dx, scale, dy, change.position)
                    }
                    else -> if (dragIndex.value >= 0) {
                        // The offset accumulates in image pixels; ops stays unchanged until
                        // onDragEnd applies it.
                        dragOffset.value = dragOffset.value + delta / scale
                    }
                }
            },
        )
    }
}

/*
 * Applies the pending crop when confirmed. Crop mode, rectangle and tool are reset first, whether
 * or not a crop follows. The rectangle is then rounded to whole pixels and checked against the
 * source bitmap, and the cut-out region is handed to flattenAndReplace along with the edit history
 * and display states.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

internal class CropConfirmAction(
    private val cropRect: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect?>,
    private val cropMode: androidx.compose.runtime.MutableState<Boolean>,
    private val tool: androidx.compose.runtime.MutableState<EditorTool>,
    private val srcBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mosaicSrc: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val ops: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val redoOps: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val displayed: androidx.compose.runtime.MutableState<android.graphics.Bitmap>
) : Function0<Unit> {
    override fun invoke(
    ) {
        // Read before the reset below, which sets cropRect to null.
        val r = cropRect.value
        cropMode.value = false; cropRect.value = null; tool.value = EditorTool.NONE
        if (r != null) {
            val l = roundToIntSafe(r.left); val t = roundToIntSafe(r.top)
            val wt = roundToIntSafe(r.right - r.left); val ht = roundToIntSafe(r.bottom - r.top)
            // The rectangle is in source bitmap pixels. On a 100x80 bitmap, (10,10)-(95,70) gives
            // l=10, t=10, wt=85 and ht=60, which passes. This guard keeps createBitmap inside its
            // source bounds.
            if (wt > 8 && ht > 8 && l >= 0 && t >= 0 && l + wt <= srcBitmap.value.width && t + ht <= srcBitmap.value.height) {
                val cropped = Bitmap.createBitmap(srcBitmap.value, l, t, wt, ht)
                flattenAndReplace(
                    scope,
                    srcBitmap,
                    mosaicSrc,
                    ops,
                    redoOps,
                    displayed,
                    cropped
                )
            }
        }
    }
}

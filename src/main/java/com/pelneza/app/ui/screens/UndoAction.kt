/*
 * Undoes the most recent edit op. It pushes that op onto the redo list and rerenders from the op
 * list minus its last entry.
 */
package com.pelneza.app.ui.screens

internal class UndoAction(
    private val ops: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val redoOps: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val srcBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val mosaicSrc: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val displayed: androidx.compose.runtime.MutableState<android.graphics.Bitmap>
) : Function0<Unit> {
    override fun invoke(
    ) {
        // With no ops this does nothing, so redoOps is left unchanged.
        if (ops.value.isNotEmpty()) {
            val removed = ops.value.last()
            // Appending keeps the most recently undone op at the end of redoOps. This method never
            // reassigns ops itself and only passes the trimmed list to rerender.
            redoOps.value = redoOps.value + removed
            rerender(
                scope,
                srcBitmap,
                mosaicSrc,
                ops,
                displayed,
                ops.value.dropLast(1)
            )
        }
    }
}

/*
 * Rotates the source bitmap by 90 degrees and commits the result through flattenAndReplace with
 * the history and display states. Before committing, it resets the crop rectangle to fit the
 * rotated image, since the old rectangle described the unrotated one. Crop mode and the tool are
 * left unchanged.
 */
package com.pelneza.app.ui.screens

internal class CropRotateAction(
    private val srcBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val cropRect: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mosaicSrc: androidx.compose.runtime.MutableState<android.graphics.Bitmap>,
    private val ops: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val redoOps: androidx.compose.runtime.MutableState<List<EditOp>>,
    private val displayed: androidx.compose.runtime.MutableState<android.graphics.Bitmap>
) : Function0<Unit> {
    override fun invoke(
    ) {
        val rotated = rotateBitmap(srcBitmap.value, 90f)
        // The new rectangle is inset 10% on every side of the rotated image. For a 300x400 result,
        // it runs from (30,40) to (270,360).
        cropRect.value = androidx.compose.ui.geometry.Rect(
            rotated.width * 0.1f, rotated.height * 0.1f,
            rotated.width * 0.9f, rotated.height * 0.9f
        )
        flattenAndReplace(
            scope,
            srcBitmap,
            mosaicSrc,
            ops,
            redoOps,
            displayed,
            rotated
        )
    }
}

/*
 * Renders the source bitmap, mosaic source and edit ops into a result bitmap on a background
 * dispatcher. It then hands the result to onDone in the launching scope's context.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportAction(
    private val scope: CoroutineScope,
    private val onDone: (Bitmap) -> Unit,
    private val srcBitmap: MutableState<Bitmap>,
    private val mosaicSrc: MutableState<Bitmap>,
    private val ops: MutableState<List<EditOp>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val r = withContext(Dispatchers.Default) {
                // The state values are read when rendering starts, not when the action object is
                // created.
                renderOps(srcBitmap.value, mosaicSrc.value, ops.value)
            }
            onDone(r)
        }
    }
}

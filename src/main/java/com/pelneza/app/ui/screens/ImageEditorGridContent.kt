/*
 * Fills a lazy grid with one tappable tile per entry in EditorEmojis. A tap launches a main-thread
 * coroutine that appends a centred sticker op and clears the redo list. It then re-renders the
 * displayed bitmap on the Default dispatcher from the current base and mosaic bitmaps, and finally
 * hides the emoji panel.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

internal fun LazyGridScope.gridContent(
    imgW: Float,
    imgH: Float,
    redoOpsState: MutableState<List<EditOp>>,
    opsState: MutableState<List<EditOp>>,
    scope: CoroutineScope,
    srcBitmapState: MutableState<Bitmap>,
    mosaicSrcState: MutableState<Bitmap>,
    displayedState: MutableState<Bitmap>,
    showEmojiPanelState: MutableState<Boolean>
) {
    items(EditorEmojis) { em ->
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                .clickable {
                    scope.launch(Dispatchers.Main) {
                        delay(50)
                        val cx = imgW / 2f
                        val cy = imgH / 2f
                        // Sticker size scales with the shorter image side: for a 1000×800 image,
                        // baseSize = 800×0.22 = 176 and tileSize = 140.8, placed at (500, 400).
                        val baseSize = min(imgW, imgH) * 0.22f
                        val tileSize = baseSize * 0.8f
                        val next = opsState.value + EditOp.StickerOp(em, cx, cy, tileSize)
                        opsState.value = next
                        // Any new op discards the redo history, so undone ops cannot be reapplied
                        // on top of it.
                        redoOpsState.value = emptyList()
                        // Re-render the canvas off the main thread with the new emoji layer
                        val base = srcBitmapState.value
                        val mos = mosaicSrcState.value
                        // Renders from next, the list just stored, rather than re-reading
                        // opsState; the result is assigned back on the main dispatcher.
                        displayedState.value = withContext(Dispatchers.Default) { rerenderBitmap(base, mos, next) }
                        // The panel closes only after the render finishes.
                        showEmojiPanelState.value = false
                    }
                },
            contentAlignment = Alignment.Center
        ) { Text(em, fontSize = 22.sp) }
    }
}

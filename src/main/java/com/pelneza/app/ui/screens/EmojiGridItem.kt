/*
 * Renders one tappable emoji cell of a lazy grid. A tap adds the emoji as a centered sticker edit
 * through commit, which shares the undo, redo and bitmap states passed in, and then closes the
 * emoji panel.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

private class EmojiGridItem(
    private val items: List<String>,
    private val imgW: Float,
    private val imgH: Float,
    private val redoOpsState: MutableState<List<EditOp>>,
    private val opsState: MutableState<List<EditOp>>,
    private val coroutineScope: CoroutineScope,
    private val srcBitmapState: MutableState<Bitmap>,
    private val mosaicSrcState: MutableState<Bitmap>,
    private val displayedState: MutableState<Bitmap>,
    private val showEmojiPanelState: MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int): Unit {
        // The emoji string is captured here, so the click handler commits the item at this index.
        val s = items[index]
        Box(
            modifier = Modifier.padding(6.dp).size(44.dp).clip(RoundedCornerShape(8.dp)).clickable {
                // Sticker size is imgW/8 with a floor of 48: an 800-wide image gives 100, and a
                // 240-wide image gives 48.
                commit(redoOpsState, opsState, coroutineScope, srcBitmapState, mosaicSrcState, displayedState, EditOp.StickerOp(s, imgW / 2f, imgH / 2f, max(48f, imgW / 8f)))
                showEmojiPanelState.value = false
            },
            contentAlignment = Alignment.Center,
        ) { Text(s, fontSize = 26.sp) }
    }
}

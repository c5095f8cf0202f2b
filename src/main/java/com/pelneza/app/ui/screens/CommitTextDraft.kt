/*
 * Commits the current text draft as a centered text edit and then hides the text input. The draft
 * and the brush color are read from shared state at the moment of the call.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

internal class CommitTextDraft(
    private val imgW: Float,
    private val imgH: Float,
    private val textDraftState: MutableState<String>,
    private val brushColorState: MutableState<Int>,
    private val redoOpsState: MutableState<List<EditOp>>,
    private val opsState: MutableState<List<EditOp>>,
    private val scope: CoroutineScope,
    private val srcBitmapState: MutableState<Bitmap>,
    private val mosaicSrcState: MutableState<Bitmap>,
    private val displayedState: MutableState<Bitmap>,
    private val showTextInputState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        // A blank draft skips the commit. Text size is imgW/14 with a floor of 24, so a 700-wide
        // image gives 50 and a 280-wide image gives 24.
        if (textDraftState.value.isNotBlank()) commit(redoOpsState, opsState, scope, srcBitmapState, mosaicSrcState, displayedState, EditOp.TextOp(textDraftState.value, imgW / 2f, imgH / 2f, max(24f, imgW / 14f), brushColorState.value))
        showTextInputState.value = false
    }
}

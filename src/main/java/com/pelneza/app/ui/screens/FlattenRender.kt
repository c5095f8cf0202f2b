package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** 把当前位图 + 全部操作层 渲染成一张合成图。 */
internal fun flattenRender(
    srcBitmap: MutableState<Bitmap>,
    mosaicSrc: MutableState<Bitmap>,
    ops: MutableState<List<EditOp>>
): Bitmap {
    // Each state is read once.
    return renderOps(srcBitmap.value, mosaicSrc.value, ops.value)
}

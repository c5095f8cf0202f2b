/*
 * Thin wrapper passing base, optional mosaic and ops to renderOps.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

/** 根据基图 + 操作列表重新渲染，得到下一张画布位图。 */
internal fun rerenderBitmap(base: Bitmap, mos: Bitmap?, next: List<EditOp>): Bitmap {
    return renderOps(base, mos, next)
}

/*
 * Delegates mosaic-source creation for a new base bitmap to makeMosaicSource.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

/** 从新的底图生成马赛克底图。 */
internal fun makeMosaic(newBase: Bitmap): Bitmap {
    return makeMosaicSource(newBase)
}

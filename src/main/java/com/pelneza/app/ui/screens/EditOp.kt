/*
 * Models one recorded image edit: a freehand or mosaic stroke, an emoji sticker, or a text label.
 */
package com.pelneza.app.ui.screens

import androidx.compose.ui.geometry.Offset

/**
 * Sealed, so an exhaustive when must handle all three kinds; colors are plain Ints.
 */
internal sealed class EditOp {
    /** 笔迹：点序列、颜色、宽度，mosaic 表示马赛克笔 */
    data class Stroke(
        val points: List<Offset>,
        val color: Int,
        val width: Float,
        val mosaic: Boolean = false
    ) : EditOp()

    /** 贴纸：emoji 及其位置 (x,y) 和大小 */
    data class StickerOp(val emoji: String, val x: Float, val y: Float, val size: Float) : EditOp()

    /** 文字：文本及其位置 (x,y)、大小和颜色 */
    data class TextOp(val text: String, val x: Float, val y: Float, val size: Float, val color: Int) : EditOp()
}

/*
 * Draws a small gomoku board icon: a square five-line grid inset by padding and framed by a
 * heavier border, then three stones of one style and two of another on intersections.
 */
package com.pelneza.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object GomokuIconCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        // Only the width is read, so the drawing assumes a square canvas; width 100 gives pad 7,
        // gridW 86, cell 21.5.
        val pad = w * 0.07f
        val gridW = w - pad * 2
        val cell = gridW / 4
        val lineColor = Color(0xFF8B5E3C)
        val lineW = with(canvas) { 1.dp.toPx() }

        for (i in 0 until 5) {
            val x = pad + i * cell
            canvas.drawLine(lineColor, Offset(x, pad), Offset(x, pad + gridW), lineW)
            // Reusing x as the y coordinate works only because the grid is square.
            canvas.drawLine(lineColor, Offset(pad, x), Offset(pad + gridW, x), lineW)
        }

        canvas.drawRect(
            color = lineColor,
            topLeft = Offset(pad, pad),
            size = Size(gridW, gridW),
            style = Stroke(width = lineW * 1.8f),
        )

        // A radius of 0.4 cell keeps stones on adjacent intersections apart; cell 21.5 gives r
        // 8.6.
        val r = cell * 0.4f

        // 黑子
        canvas.drawCircle(Color(0xFF1E1E1E), r, Offset(pad + cell * 1, pad + cell * 1))
        // Each small dot is drawn after its stone and shifted up-left by 0.3r, so it stays inside
        // and on top of the stone.
        canvas.drawCircle(Color(0xFF5A5A5A), r * 0.3f, Offset(pad + cell * 1 - r * 0.3f, pad + cell * 1 - r * 0.3f))
        canvas.drawCircle(Color(0xFF1E1E1E), r, Offset(pad + cell * 3, pad + cell * 3))
        canvas.drawCircle(Color(0xFF5A5A5A), r * 0.3f, Offset(pad + cell * 3 - r * 0.3f, pad + cell * 3 - r * 0.3f))
        canvas.drawCircle(Color(0xFF1E1E1E), r, Offset(pad + cell * 1, pad + cell * 3))
        canvas.drawCircle(Color(0xFF5A5A5A), r * 0.3f, Offset(pad + cell * 1 - r * 0.3f, pad + cell * 3 - r * 0.3f))

        // 白子
        canvas.drawCircle(Color(0xFFFFFFFF), r, Offset(pad + cell * 3, pad + cell * 1))
        // The outline shares the fill's centre and radius and is drawn after it, so it traces the
        // stone's edge.
        canvas.drawCircle(Color(0xFFBFBFBF), r, Offset(pad + cell * 3, pad + cell * 1), style = Stroke(width = lineW))
        canvas.drawCircle(Color(0xFFFFFFFF), r, Offset(pad + cell * 2, pad + cell * 2))
        canvas.drawCircle(Color(0xFFBFBFBF), r, Offset(pad + cell * 2, pad + cell * 2), style = Stroke(width = lineW))
    }
}

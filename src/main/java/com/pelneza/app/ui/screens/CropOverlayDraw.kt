/*
 * Draws the editor's canvas overlays, which are the in-progress brush stroke and, while crop mode
 * is on, the crop frame. Stroke points and crop corners are stored in image coordinates and mapped
 * to the screen through toScreen with the same scale and dx/dy offsets. The frame is built in
 * layers: four dimming bands outside the rectangle, a white border, two rule-of-thirds lines each
 * way, and a handle at every corner. The overlay only reads the shared states and changes none of
 * them.
 */
package com.pelneza.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.pelneza.app.ui.theme.wxGreen

internal class CropOverlayDraw(
    private val scale: Float,
    private val liveStroke: androidx.compose.runtime.MutableState<List<androidx.compose.ui.geometry.Offset>>,
    private val dx: Float,
    private val dy: Float,
    private val brushColor: androidx.compose.runtime.MutableState<Int>,
    private val brushWidth: androidx.compose.runtime.MutableState<Float>,
    private val cropMode: androidx.compose.runtime.MutableState<Boolean>,
    private val cropRect: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect?>
) : Function1<androidx.compose.ui.graphics.drawscope.DrawScope, Unit> {
    override fun invoke(
        cv: androidx.compose.ui.graphics.drawscope.DrawScope
    ) {
        // live stroke
        if (liveStroke.value.size > 1) {
            val p = androidx.compose.ui.graphics.Path()
            val s0 = toScreen(scale, dx, dy, liveStroke.value[0])
            p.moveTo(s0.x, s0.y)
            for (i in 1 until liveStroke.value.size) {
                val s = toScreen(scale, dx, dy, liveStroke.value[i])
                p.lineTo(s.x, s.y)
            }
            // The width is multiplied by scale so the line on screen matches the brush size in
            // image pixels.
            cv.drawPath(
                p, Color(brushColor.value),
                style = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = brushWidth.value * scale,
                    cap = androidx.compose.ui.graphics.StrokeCap.Round,
                    join = androidx.compose.ui.graphics.StrokeJoin.Round
                )
            )
        }
        // crop overlay
        if (cropMode.value) cropRect.value?.let { r ->
            val tl = toScreen(scale, dx, dy, Offset(r.left, r.top))
            val br = toScreen(scale, dx, dy, Offset(r.right, r.bottom))
            val w = br.x - tl.x
            val h = br.y - tl.y
            // Alpha 0x99 darkens the area outside the crop while keeping the image visible beneath
            // it.
            val dim = Color(0x99000000)

            // outside-rect dimming
            cv.drawRect(dim, Offset(0f, 0f), Size(cv.size.width, tl.y))
            cv.drawRect(dim, Offset(0f, br.y), Size(cv.size.width, cv.size.height - br.y))
            // The side strips span only the rectangle's height, so the corners covered by the top
            // and bottom bands are not dimmed twice. For a 400x600 canvas with tl (50,100) and br
            // (350,400), the bands are 400x100 and 400x200, and each strip is 50x300.
            cv.drawRect(dim, Offset(0f, tl.y), Size(tl.x, h))
            cv.drawRect(dim, Offset(br.x, tl.y), Size(cv.size.width - br.x, h))

            // crisp border
            cv.drawRect(
                Color.White, tl, Size(w, h),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)
            )

            // rule-of-thirds internal lines
            val thirdLine = Color(0x66FFFFFF)
            // With i at 1 and 2, the lines split the frame into thirds. For w=300, the vertical
            // lines fall 100 and 200 pixels right of tl.x.
            for (i in 1..2) {
                cv.drawLine(thirdLine, Offset(tl.x + w * i / 3f, tl.y), Offset(tl.x + w * i / 3f, br.y), strokeWidth = 1f)
                cv.drawLine(thirdLine, Offset(tl.x, tl.y + h * i / 3f), Offset(br.x, tl.y + h * i / 3f), strokeWidth = 1f)
            }

            // corner handles (outer disc + inner core)
            listOf(Offset(tl.x, tl.y), Offset(br.x, tl.y), Offset(br.x, br.y), Offset(tl.x, br.y)).forEach { c ->
                cv.drawCircle(Color.White, 9f, c)
                // The green disc of radius 6 is drawn over the white disc of radius 9, leaving a
                // 3-pixel white ring.
                cv.drawCircle(wxGreen, 6f, c)
            }
        }
    }
}

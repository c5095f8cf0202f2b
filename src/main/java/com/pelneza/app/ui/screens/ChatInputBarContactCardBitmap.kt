/*
 * Draws a 640×860 contact card: the nickname and username centred at the top, a QR code in the
 * middle, and two tip lines below. The suspend wrapper only forwards to the blocking builder on
 * the caller's dispatcher. Both functions return null when QR encoding fails.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

/**
 * buildContactCardBitmap 的异步封装。
 */
suspend fun buildContactCardBitmapAsync(nick: String, uname: String, darkMode: Boolean): Bitmap? =
    buildContactCardBitmap(nick, uname, darkMode)

// ═══════════════════════════════════════════════════════════════════════════════
// 个人名片二维码生成
// ═══════════════════════════════════════════════════════════════════════════════
fun buildContactCardBitmap(nickname: String, username: String, dark: Boolean = false): android.graphics.Bitmap? {
    // The QR payload is the username after a fixed prefix. A null result from encoding stops the
    // card before anything is drawn.
    val qr = com.pelneza.app.util.QrUtils.encode("cai:add:$username", 560) ?: return null
    val cardW = 640; val cardH = 860
    val card = android.graphics.Bitmap.createBitmap(cardW, cardH, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(card)
    // 背景
    canvas.drawColor(if (dark) android.graphics.Color.parseColor("#1E1E1E") else android.graphics.Color.WHITE)

    // 顶部昵称
    val namePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) android.graphics.Color.parseColor("#E0E0E0") else android.graphics.Color.parseColor("#191919")
        textSize = 40f; typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    val subPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) android.graphics.Color.parseColor("#9A9A9A") else android.graphics.Color.parseColor("#888888")
        textSize = 26f
    }
    val margin = 40f
    // 昵称过长时逐步缩小字号，再居中绘制
    var fontSize = 40f
    // Shrinks the font 2 px at a time while the nickname is wider than 560 (640 minus two 40
    // margins), stopping at 22. For example: 40 → 38 → … until it fits. At 22 the name is drawn as
    // is.
    while (namePaint.measureText(nickname) > cardW - margin * 2 && fontSize > 22f) {
        fontSize -= 2f; namePaint.textSize = fontSize
    }
    canvas.drawText(nickname, (cardW - namePaint.measureText(nickname)) / 2, 90f, namePaint)
    // 副标题
    val sub = "微信号：$username"
    canvas.drawText(sub, (cardW - subPaint.measureText(sub)) / 2, 138f, subPaint)

    // 二维码白底
    val qrSide = 420; val qx = (cardW - qrSide) / 2f; val qy = 190f
    // In dark mode, a white rounded square that reaches 16 px past each QR edge gives the code a
    // light backing.
    if (dark) {
        val whitePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
        canvas.drawRoundRect(android.graphics.RectF(qx - 16, qy - 16, qx + qrSide + 16, qy + qrSide + 16), 16f, 16f, whitePaint)
    }
    // Scales the QR bitmap into the 420 square at x = 110 ((640 − 420) / 2), y = 190.
    canvas.drawBitmap(qr, null, android.graphics.RectF(qx, qy, qx + qrSide, qy + qrSide), null)

    // 底部提示
    val tipPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) android.graphics.Color.parseColor("#6E6E6E") else android.graphics.Color.parseColor("#B2B2B2")
        textSize = 22f; textAlign = android.graphics.Paint.Align.CENTER
    }
    // CENTER alignment lets both lines use x = 320 directly. Their baselines sit at 680 and 722,
    // below the QR square, which ends at y = 610.
    canvas.drawText("扫一扫上面的二维码，加我为好友", cardW / 2f, qy + qrSide + 70f, tipPaint)
    canvas.drawText("彩聊 · 个人名片", cardW / 2f, qy + qrSide + 112f, tipPaint)

    return card
}

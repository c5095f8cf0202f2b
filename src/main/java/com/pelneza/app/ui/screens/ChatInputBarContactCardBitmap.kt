package com.pelneza.app.ui.screens

import android.graphics.Bitmap

/**
 * buildContactCardBitmap 的异步封装。
 */
suspend fun buildContactCardBitmapAsync(nick: String, uname: String, darkMode: Boolean): Bitmap? =
    buildContactCardBitmap(nick, uname, darkMode)

/*
 * Disposal result that clears keep-screen-on from the window, if there is one, when the effect
 * leaves composition.
 */
package com.pelneza.app.ui.components

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// 退出时清除窗口的常亮标志
internal class WindowFlagClearer(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/*
 * Flips the fill/fit flag, and FillScreenLabel reads that flag for its text.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

// 切换填充/适应模式的回调
internal class ToggleFillScreenAction(
    private val fillScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        fillScreen.value = !fillScreen.value
    }
}

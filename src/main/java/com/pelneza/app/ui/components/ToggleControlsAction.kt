/*
 * Flips controls visibility on each call, so two calls restore the original state.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

// 点击显示/隐藏控制栏的回调
internal class ToggleControlsAction(
    private val controlsVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        controlsVisible.value = !controlsVisible.value
    }
}

/*
 * Handles slider drag. It stores the fraction in seekValue and raises seeking until the commit
 * clears it.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// 拖动进度条时更新占位值
internal class SeekChangeAction(
    private val seeking: MutableState<Boolean>,
    private val seekValue: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        seeking.value = true
        seekValue.value = v
    }
}

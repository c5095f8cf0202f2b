/*
 * Counts every pointer event into a Compose state until the coroutine is cancelled.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 任意触摸事件计数：每收到一个指针事件，touchTick 加一 */
private suspend fun AwaitPointerEventScope.trackTouchTicks(touchTick: MutableState<Int>) {
    // The loop never exits on its own. It ends only when pointer input cancels the coroutine.
    while (true) {
        awaitPointerEvent()
        // Every event, including moves, adds one.
        touchTick.value += 1
    }
}

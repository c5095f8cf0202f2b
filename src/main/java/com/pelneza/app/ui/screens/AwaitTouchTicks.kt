package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Bumps the tick on every pointer event so the UI can react to user activity.
private suspend fun AwaitPointerEventScope.awaitTouchTicks(touchTick: MutableState<Int>) {
    // Never returns; the loop ends only when the pointer-input coroutine is cancelled.
    while (true) {
        awaitPointerEvent()
        touchTick.value += 1
    }
}

/*
 * Closes the call menu first, then asks the caller's onCall handler to start an audio call.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 音频通话按钮操作的 non-SAM 类。 */
class ChatInputBarAudioCallAction(
    private val onCall: (String) -> Unit,
    private val showCallMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCallMenu.value = false
        onCall("audio")
    }
}

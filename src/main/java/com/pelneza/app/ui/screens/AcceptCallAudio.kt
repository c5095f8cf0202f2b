package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 被叫接听（仅语音） */
internal val AcceptCallAudio: () -> Unit = {
    WebRtcCallManager.acceptCallAsAudio()
}

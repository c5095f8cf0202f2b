package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 视频转纯音频 */
internal val SwitchToAudio: () -> Unit = {
    WebRtcCallManager.requestSwitch("audio")
}

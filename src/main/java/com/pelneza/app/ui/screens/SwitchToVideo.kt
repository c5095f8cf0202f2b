package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 音频转视频 */
internal val SwitchToVideo: () -> Unit = {
    WebRtcCallManager.requestSwitch("video")
}

package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 被叫 Accept 按钮：使用默认参数接听 */
internal val AcceptCallDefault: () -> Unit = {
    WebRtcCallManager.acceptCall()
}

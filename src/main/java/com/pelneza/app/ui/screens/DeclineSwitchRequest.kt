package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 拒绝切换请求 */
internal val DeclineSwitchRequest: () -> Unit = {
    WebRtcCallManager.respondSwitch(false)
}

package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 呼叫方取消 */
private val CancelCallAlt: () -> Unit = {
    WebRtcCallManager.endCall("cancel")
}

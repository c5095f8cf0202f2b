package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 取消呼叫 */
internal val CancelCall: () -> Unit = { WebRtcCallManager.endCall("cancel") }

package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 取消呼叫 */
private val CancelCall: () -> Unit = { WebRtcCallManager.endCall("cancel") }

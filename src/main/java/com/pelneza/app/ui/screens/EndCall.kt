package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 挂断通话 */
internal val EndCall: () -> Unit = { WebRtcCallManager.endCall() }

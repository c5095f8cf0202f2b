package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

/** 被叫 Reject */
internal val RejectCall: () -> Unit = {
    WebRtcCallManager.endCall("reject")
}

/*
 * Each run adds one to callDurationSec; the timer's schedule sets the unit.
 */
package com.pelneza.app.call

import java.util.TimerTask

class WebRtcCallTimerTask : TimerTask() {
    override fun run() {
        WebRtcCallManager.callDurationSec++
    }
}

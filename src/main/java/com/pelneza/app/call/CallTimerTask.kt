/*
 * Counts call duration: each run adds one to GroupCallManager.callDurationSec, but only while the
 * state is CONNECTED, CALLING or RINGING.
 */
package com.pelneza.app.call

import java.util.TimerTask

class CallTimerTask : TimerTask() {
    override fun run() {
        if (GroupCallManager.state == GroupCallManager.State.CONNECTED ||
            GroupCallManager.state == GroupCallManager.State.CALLING ||
            GroupCallManager.state == GroupCallManager.State.RINGING) {
            GroupCallManager.callDurationSec++
        }
    }
}

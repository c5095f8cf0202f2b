/*
 * Calls GroupCallManager.pollStats each time the task is run.
 */
package com.pelneza.app.call

import java.util.TimerTask

class StatsTimerTask : TimerTask() {
    override fun run() = GroupCallManager.pollStats()
}

/*
 * Logs the given reason and duration in seconds at info level, tag ChatVM.
 */
package com.pelneza.app.viewmodel

import android.util.Log

internal object VoiceEndLogger : (String, Int) -> Unit {
    override fun invoke(reason: String, dur: Int) {
        Log.i("ChatVM", "群语音结束: $reason 时长${dur}s")
    }
}

package com.pelneza.app.viewmodel

import android.util.Log

/** Logs the end of a group voice call. */
internal object CallEndLog : (String, Int) -> Unit {
    /**
     * sec is the call length in seconds.
     */
    override fun invoke(reason: String, sec: Int) { Log.i("ChatVM", "群语音结束: $reason 时长${sec}s") }
}

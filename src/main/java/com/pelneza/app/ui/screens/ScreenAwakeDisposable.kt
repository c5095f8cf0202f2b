/*
 * Restores the screen-awake setting for the given activity, which may be null, when a
 * DisposableEffect ends.
 */
package com.pelneza.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.pelneza.app.util.ScreenAwake

/** DisposableEffect 结果：恢复 ScreenAwake */
internal class ScreenAwakeDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        ScreenAwake.restore(activity)
    }
}

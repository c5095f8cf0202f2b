package com.pelneza.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.pelneza.app.util.ScreenAwake

/**
 * Undoes the screen-awake setting when the owning effect leaves composition.
 */
private class ScreenAwakeDisposable(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        ScreenAwake.restore(activity)
    }
}

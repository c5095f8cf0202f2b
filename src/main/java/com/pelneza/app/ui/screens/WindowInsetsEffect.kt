/*
 * Disposable effect that lets a dialog window draw edge to edge by turning off decor fitting for
 * system windows. Disposing undoes nothing.
 */
package com.pelneza.app.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat

class WindowInsetsEffect(private val dialogWin: Window?) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A null window is skipped, and its insets stay as they are.
        if (dialogWin != null) WindowCompat.setDecorFitsSystemWindows(dialogWin, false)
        return object : DisposableEffectResult { override fun dispose() {} }
    }
}

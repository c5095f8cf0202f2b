/*
 * Ignores the given Context and returns the same prebuilt PlayerView on every call.
 */
package com.pelneza.app.ui.components

import android.content.Context
import androidx.media3.ui.PlayerView

// PlayerView 工厂：将预配置的 PlayerView 返回给 AndroidView
internal class PlayerViewFactory(
    private val playerView: PlayerView
) : (Context) -> PlayerView {
    override fun invoke(context: Context) = playerView
}

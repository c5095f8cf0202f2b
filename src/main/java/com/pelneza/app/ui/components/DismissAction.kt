/*
 * Wraps a dismiss callback as a function object that just forwards each call.
 */
package com.pelneza.app.ui.components

// 关闭播放器的回调
internal class DismissAction(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss.invoke()
    }
}

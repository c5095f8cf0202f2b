/*
 * Private copy of the forwarding dismiss wrapper, visible only inside this file.
 */
package com.pelneza.app.ui.components

// 关闭播放器的回调
private class DismissAction2(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss.invoke()
    }
}

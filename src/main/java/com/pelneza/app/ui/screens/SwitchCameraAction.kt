/*
 * Callable that switches the group call's camera on each invoke.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.call.GroupCallManager

internal object SwitchCameraAction : () -> Unit {
    override fun invoke() = GroupCallManager.switchCamera()
}

/*
 * Holds a no-argument action that asks the call manager to switch cameras.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.call.WebRtcCallManager

internal val SwitchCamera: () -> Unit = {
    WebRtcCallManager.switchCamera()
}

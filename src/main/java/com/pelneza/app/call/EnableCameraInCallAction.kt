/*
 * Wraps GroupCallManager.enableCameraInCall() as a no-argument callback object.
 */
package com.pelneza.app.call

object EnableCameraInCallAction : () -> Unit {
    override fun invoke() {
        GroupCallManager.enableCameraInCall()
    }
}

/*
 * Handles camera switch results: success stores the facing in both isFrontCamera and
 * frontCameraState, while failure is only logged and leaves both unchanged.
 */
package com.pelneza.app.call

import android.util.Log
import org.webrtc.CameraVideoCapturer

class CameraSwitchListener : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFront: Boolean) {
        GroupCallManager.isFrontCamera = isFront
        GroupCallManager.frontCameraState.value = isFront
        Log.i("GCM", "switchCamera done front=$isFront")
    }
    override fun onCameraSwitchError(err: String?) {
        Log.e("GCM", "switchCamera 失败: $err")
    }
}

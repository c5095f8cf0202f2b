package com.pelneza.app.call

import android.util.Log
import org.webrtc.CameraVideoCapturer

    class SwitchCameraHandler : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchDone(isFrontFacing: Boolean) {
            // isFrontCamera changes only on a completed switch. On error it keeps its previous value
            // and only a log is written.
            WebRtcCallManager.isFrontCamera = isFrontFacing
            WebRtcCallManager.dbgLog("switchCamera", "done isFront=$isFrontFacing")
        }
        override fun onCameraSwitchError(errorDescription: String?) {
            Log.e("WebRtcCallManager", "switchCamera 失败: $errorDescription")
        }
    }

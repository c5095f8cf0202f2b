/*
 * Sets a renderer's mirroring from the group call's front camera state as read at call time.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.call.GroupCallManager
import org.webrtc.SurfaceViewRenderer

// 按前置摄像头状态设置渲染器镜像
internal object GroupFrontCameraMirror : ((SurfaceViewRenderer) -> Unit) {
    override fun invoke(renderer: SurfaceViewRenderer) {
        renderer.setMirror(GroupCallManager.frontCameraState.value)
    }
}

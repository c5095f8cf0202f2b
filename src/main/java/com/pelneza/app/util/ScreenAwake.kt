package com.pelneza.app.util

import android.app.Activity
import android.provider.Settings
import android.view.WindowManager

/** 通话中保持亮屏与调节窗口亮度 */
object ScreenAwake {
    fun keepAwake(activity: Activity?) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun restore(activity: Activity?) {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        restoreBrightness(activity)
    }

    fun restoreBrightness(activity: Activity?) = setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)

    fun setBrightness(activity: Activity?, value: Float) {
        val window = activity?.window ?: return
        window.attributes = window.attributes.apply { screenBrightness = value }
    }

    /** 系统亮度的一半（0~1） */
    fun halfBrightness(activity: Activity?): Float {
        val level = activity?.let { Settings.System.getInt(it.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) } ?: 255
        return level / 255f / 2
    }
}

package com.pelneza.app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** 沿 ContextWrapper 链找到所在的 Activity；找不到时为 null。 */
fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

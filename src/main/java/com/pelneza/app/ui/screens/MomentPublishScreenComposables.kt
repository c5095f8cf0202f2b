package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The fixed slots of the publish screen: the text placeholder, the media chooser's "取消" and
 * title, the visibility picker's "关闭" and title.
 */
object MomentPublishScreenComposables {
    @JvmField
    var placeholder: @Composable () -> Unit = {
        Text("这一刻想说些什么呢...", color = mDim())
    }

    /**
     * RowScope comes first, so the slot fits a button's Row content rather than a plain
     * composable one.
     */
    @JvmField
    var cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    @JvmField
    var mediaChooserTitle: @Composable () -> Unit = {
        Text("添加图片或视频")
    }

    @JvmField
    var closeLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * Colour comes from mTextPrimary() on each composition, not once when the object loads.
     */
    @JvmField
    var visibilityPickerTitle: @Composable () -> Unit = {
        Text("\u8c01\u53ef\u4ee5\u770b", color = mTextPrimary(), fontSize = 16.sp)
    }

    /**
     * Each getter returns the shared var, so reassigning the field changes what every later caller
     * gets.
     */
    fun getPlaceholder(): @Composable () -> Unit {
        return placeholder
    }

    fun getCancelLabel(): @Composable RowScope.() -> Unit {
        return cancelLabel
    }

    fun getMediaChooserTitle(): @Composable () -> Unit {
        return mediaChooserTitle
    }

    fun getCloseLabel(): @Composable RowScope.() -> Unit {
        return closeLabel
    }

    fun getVisibilityPickerTitle(): @Composable () -> Unit {
        return visibilityPickerTitle
    }
}

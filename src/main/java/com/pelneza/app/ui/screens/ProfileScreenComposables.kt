/*
 * Holds three RowScope button-label slots in mutable @JvmField lambdas; each getter returns its
 * field's value at call time, so reassignments show on the next call.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelneza.app.ui.theme.wxGreen

object ProfileScreenComposables {
    @JvmField
    var cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    @JvmField
    var saveLabel: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u5b58")
    }

    /**
     * Only slot with an explicit color; the other two inherit the surrounding content color.
     */
    @JvmField
    var closeLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed", color = wxGreen)
    }

    fun getCancelLabel(): @Composable RowScope.() -> Unit {
        return cancelLabel
    }

    fun getSaveLabel(): @Composable RowScope.() -> Unit {
        return saveLabel
    }

    fun getCloseLabel(): @Composable RowScope.() -> Unit {
        return closeLabel
    }
}

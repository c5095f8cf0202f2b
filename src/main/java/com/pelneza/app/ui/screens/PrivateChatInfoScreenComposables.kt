/*
 * Holds three reassignable composable slots as @JvmField lambdas, one plain and two with a
 * RowScope receiver for button rows, each paired with a getter that returns the field's current
 * value at call time.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelneza.app.ui.theme.wxRed

object PrivateChatInfoScreenComposables {
    /**
     * Empty body, so using this slot as-is draws nothing.
     */
    @JvmField
    var emptyContent: @Composable () -> Unit = {}

    @JvmField
    var searchLabel: @Composable RowScope.() -> Unit = {
        Text("\u641c\u7d22", color = Color.White)
    }

    /**
     * Drawn in wxRed. The slot above uses fixed white instead.
     */
    @JvmField
    var confirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a", color = wxRed)
    }

    fun getEmptyContent(): @Composable () -> Unit {
        return emptyContent
    }

    fun getSearchLabel(): @Composable RowScope.() -> Unit {
        return searchLabel
    }

    fun getConfirmLabel(): @Composable RowScope.() -> Unit {
        return confirmLabel
    }
}

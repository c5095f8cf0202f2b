package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsPrivateChatInfoScreen {
    /**
     * The body is empty, so this slot emits nothing when composed.
     */
    @JvmField
    var lambda_1: @Composable () -> Unit = {}

    @JvmField
    var lambda_2: @Composable RowScope.() -> Unit = {
        Text("\u641c\u7d22", color = Color.White)
    }

    /**
     * 0xFFFA5151 is ARGB with full alpha. The slot above uses fixed white instead.
     */
    @JvmField
    var lambda_3: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a", color = Color(0xFFFA5151))
    }

    fun `getLambda_1$app_release`(): @Composable () -> Unit {
        return lambda_1
    }

    fun `getLambda_2$app_release`(): @Composable RowScope.() -> Unit {
        return lambda_2
    }

    fun `getLambda_3$app_release`(): @Composable RowScope.() -> Unit {
        return lambda_3
    }
}

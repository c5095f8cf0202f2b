/*
 * Provides a stored no-op RowScope lambda for top-bar action slots that should render nothing.
 */
package com.pelneza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
object WxTopBarComposables {
    internal val emptyActions: @Composable RowScope.() -> Unit = {}
}

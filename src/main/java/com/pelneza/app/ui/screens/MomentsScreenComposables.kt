/*
 * Holds two RowScope button-label slots in mutable @JvmField lambdas, each also returned by a
 * getter; reassigning a field changes what its getter returns afterwards.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object MomentsScreenComposables {
    @JvmField
    var cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = mTextSecondary())
    }

    /**
     * Accent color and bold weight, unlike the secondary-colored cancel slot.
     */
    @JvmField
    var sendLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d1\u9001", color = mAccent(), fontWeight = FontWeight.Bold)
    }

    fun getCancelLabel(): @Composable RowScope.() -> Unit {
        return cancelLabel
    }

    fun getSendLabel(): @Composable RowScope.() -> Unit {
        return sendLabel
    }
}

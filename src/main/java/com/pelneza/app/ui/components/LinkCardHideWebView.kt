/*
 * Callback that hides the web view by setting its showWebView flag false.
 */
package com.pelneza.app.ui.components

import androidx.compose.runtime.MutableState

internal class LinkCardHideWebView(private val showWebView: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showWebView.value = false
    }
}

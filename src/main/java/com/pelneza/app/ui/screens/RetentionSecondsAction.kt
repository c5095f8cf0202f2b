/*
 * Applies one fixed retention choice by storing its seconds in AuthManager and mirroring them into
 * the UI state that marks the current selection.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.ui.theme.AuthManager

internal class RetentionSecondsAction(private val sec: Int, private val currentRetention: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        AuthManager.privateRetentionSeconds = sec
        currentRetention.value = sec
    }
}

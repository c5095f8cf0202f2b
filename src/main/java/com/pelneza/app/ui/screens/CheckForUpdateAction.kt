/*
 * Wraps the update-check routine as a no-argument callback. It holds the screen's coroutine scope
 * and update-related state holders so that a click handler can start a check.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.utils.UpdateManager

import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdateAction(
    private val scope: CoroutineScope,
    private val checkingUpdate: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val updateError: MutableState<String?>,
    private val updateInfo: MutableState<UpdateManager.VersionInfo?>,
    private val showUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes every held holder through unchanged, so the routine can update them directly.
        checkForUpdate(scope, checkingUpdate, downloading, updateError, updateInfo, showUpdateDialog)
    }
}

/*
 * Packages the update check as a no-argument function object that holds the coroutine scope and
 * five state holders, so it can serve as a click callback.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

internal class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val checkingUpdate: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val updateError: MutableState<String?>,
    private val updateInfo: MutableState<UpdateManager.VersionInfo?>,
    private val showUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes every held value straight through to checkForUpdate, in the same order.
        checkForUpdate(scope, checkingUpdate, downloading, updateError, updateInfo, showUpdateDialog)
    }
}

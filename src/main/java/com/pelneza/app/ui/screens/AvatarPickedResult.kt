/*
 * Applies the result of an avatar change: the message always goes into the toast state, and only
 * on success is the avatar URL reread from AuthManager and the version counter incremented.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelneza.app.ui.theme.AuthManager

internal class AvatarPickedResult(
    private val toastState: MutableState<String>,
    private val avatarUrlState: MutableState<String?>,
    private val avatarVersionState: MutableIntState,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        toastState.value = message
        if (success) {
            avatarUrlState.value = AuthManager.avatar
            avatarVersionState.intValue++
        }
    }
}

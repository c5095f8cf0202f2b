/*
 * Closes the invite picker by setting the shared showInvitePick state to false.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideInvitePickAction(private val showInvitePick: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showInvitePick.value = false
    }
}

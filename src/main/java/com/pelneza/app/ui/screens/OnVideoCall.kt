/*
 * Zero-argument callback that passes the stored friend and true to onCall, starting a call.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Friend

class OnVideoCall(
    private val onCall: (Friend, Boolean) -> Unit,
    private val friend: Friend
) : () -> Unit {
    override fun invoke() {
        onCall(friend, true)
    }
}

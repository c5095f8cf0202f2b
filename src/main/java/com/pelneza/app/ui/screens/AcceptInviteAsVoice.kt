package com.pelneza.app.ui.screens

import com.pelneza.app.call.GroupCallManager

internal object AcceptInviteAsVoice : () -> Unit {
    override fun invoke() {
        // Differs from AcceptInviteDefault only in passing audioOnly = true instead of the default.
        GroupCallManager.acceptInvite(true)
    }
}

/*
 * Accepts a pending group call invite using acceptInvite's default arguments.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.call.GroupCallManager

internal object AcceptInviteDefault : () -> Unit {
    override fun invoke() {
        GroupCallManager.acceptInvite()
    }
}

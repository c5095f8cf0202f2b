/*
 * Wraps GroupCallManager.acceptInvite(false) as a no-argument callback object.
 */
package com.pelneza.app.call

object AcceptInviteAction : () -> Unit {
    override fun invoke() {
        GroupCallManager.acceptInvite(false)
    }
}

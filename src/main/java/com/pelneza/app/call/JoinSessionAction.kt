/*
 * Wraps GroupCallManager.joinSession(false) as a no-argument callback object.
 */
package com.pelneza.app.call

object JoinSessionAction : () -> Unit {
    override fun invoke() {
        GroupCallManager.joinSession(false)
    }
}

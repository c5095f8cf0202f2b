/*
 * A Boolean callback that does nothing, for callers ignoring the outcome.
 */
package com.pelneza.app.viewmodel

internal object DeleteConversationIgnore : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {}
}

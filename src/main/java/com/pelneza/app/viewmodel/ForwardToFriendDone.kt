/*
 * On success, refreshes conversations before passing the result to the wrapped onDone.
 */
package com.pelneza.app.viewmodel

internal class ForwardToFriendDone(
    private val viewModel: ChatViewModel,
    private val onDone: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) { if (ok) viewModel.refreshConversations(); onDone(ok) }
}

package com.pelneza.app.viewmodel

/** Completion callback that ignores the result. */
private object ForwardToFriendNoop : (Boolean) -> Unit {
    /**
     * Left empty on purpose; the result is discarded.
     */
    override fun invoke(ok: Boolean) {}
}

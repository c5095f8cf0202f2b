package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelneza.app.model.Moment

// Clears the pending comment target and reply when invoked with true.
internal class CommentDismissHandler(
    private val commentTarget: MutableState<Moment?>,
    private val replyTo: MutableState<Pair<Int, String>?>
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        // A false argument changes nothing; true clears the target and the reply together.
        if (!show) return
        commentTarget.value = null
        replyTo.value = null
    }
}

/*
 * Adapts a Friend callback into a no-argument function that passes detail's current value.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.Friend

internal class OpenPrivateChatAction(
    private val onOpenPrivate: (Friend) -> Unit,
    private val detail: MutableState<Friend>,
) : () -> Unit {

    override fun invoke() {
        // detail is read at call time, so later changes to the friend are used.
        onOpenPrivate(detail.value)
    }
}

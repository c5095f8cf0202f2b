/*
 * Forwards the invisible toggle both to UI state and to the chat view model.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class InvisibleToggleHandler(
    private val chatViewModel: ChatViewModel?,
    private val invisibleOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        invisibleOn.value = enabled
        // With a null view model, only the local flag changes.
        chatViewModel?.setInvisible(enabled)
    }
}

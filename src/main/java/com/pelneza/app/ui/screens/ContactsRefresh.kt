/*
 * Runs one refresh cycle: it sets the refreshing flag, reloads friends and then conversations
 * through the view model, and clears the flag.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.delay

private suspend fun refreshContacts(
    viewModel: ChatViewModel,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    viewModel.refreshFriends()
    viewModel.refreshConversations()
    // The flag stays true for 500 ms after both calls return.
    delay(500)
    refreshing.value = false
}

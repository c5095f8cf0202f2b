/*
 * Callback that runs a friend delete on the given coroutine scope, raising the shared deleting
 * flag while it runs and clearing the delete target afterwards.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelneza.app.model.Friend
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteFriendAction(
    private val scope: CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val target: Friend,
    private val deleteTarget: MutableState<Friend?>
) : () -> Unit {
    override fun invoke() {
        // Set synchronously, before the coroutine starts, so the busy state is visible at once.
        deleting.value = true
        scope.launch {
            // The flag and target are reset once the delete has finished, whatever its result.
            viewModel.deleteFriend(target.id).also {
                deleting.value = false
                deleteTarget.value = null
            }
        }
    }
}

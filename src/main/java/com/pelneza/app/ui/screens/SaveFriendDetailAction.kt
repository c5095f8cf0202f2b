/*
 * Saves a friend's remark and phone through the view model in the given scope. Once the request
 * finishes, it clears busy and closes the dialog. On success it patches the displayed detail and
 * reloads friends; otherwise it shows a failure toast.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelneza.app.model.Friend
import com.pelneza.app.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveFriendDetailAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val detail: MutableState<Friend>,
    private val remarkInput: MutableState<String>,
    private val phoneInput: MutableState<String>,
    private val context: Context,
    private val showEditRemark: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the dismiss action ignores dismissal while the request runs.
        busy.value = true
        scope.launch {
            viewModel.updateFriendRemark(
                detail.value.id,
                remarkInput.value.trim(),
                phoneInput.value.trim()
            ).isSuccess.let { success ->
                busy.value = false
                showEditRemark.value = false
                if (success) {
                    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                    // Trimmed empty input is stored as null, so a remark of "  " clears the remark
                    // locally.
                    detail.value = detail.value.copy(
                        remark = remarkInput.value.trim().ifEmpty { null },
                        phone = phoneInput.value.trim().ifEmpty { null }
                    )
                    // Reloads the friend list so other screens see the saved values too.
                    viewModel.refreshFriends()
                } else {
                    Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/*
 * Shows the group's current display name as a clickable settings row whose click handler chooses
 * between raising the rename dialog flag and showing a toast.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * 群聊名称 - 可点击编辑
 */
class GroupNameRowItem(
    private val displayName: MutableState<String>,
    private val isAdmin: Boolean,
    private val viewModel: ChatViewModel,
    private val showRenameDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading displayName.value during composition makes the row recompose whenever the name
        // state is updated.
        SettingsRow(
            "群聊名称",
            displayName.value,
            true,
            {
                // Only admins open the rename dialog; others get a toast.
                if (isAdmin) showRenameDialog.value = true
                else Toast.makeText(viewModel.context, "仅群主或群管理员可修改", Toast.LENGTH_SHORT).show()
            })
    }
}

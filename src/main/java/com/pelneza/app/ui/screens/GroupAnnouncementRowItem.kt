/*
 * Shows the group announcement as a clickable settings row; a click sets the shared dialog flag
 * for admins and otherwise shows a toast.
 */
package com.pelneza.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

/**
 * 群公告 - admin-only 可编辑
 */
internal class GroupAnnouncementRowItem(
    private val groupInfo: MutableState<GroupInfoData?>,
    private val isAdmin: Boolean,
    private val viewModel: ChatViewModel,
    private val showAnnouncementDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // A null group info, a null announcement and a blank announcement all show the same
        // placeholder text.
        SettingsRow("群公告", groupInfo.value?.announcement?.ifBlank { "暂无公告" }?:"暂无公告", true, {
            if (isAdmin) showAnnouncementDialog.value = true
            else Toast.makeText(viewModel.context, "仅群主或群管理员可修改", Toast.LENGTH_SHORT).show()
        })
    }
}

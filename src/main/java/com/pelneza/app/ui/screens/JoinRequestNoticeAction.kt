/*
 * Click action for a join-request notice that first removes that group's join-request notices from
 * the view model, then runs onOpenJoinRequests.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.viewmodel.ChatViewModel

internal class JoinRequestNoticeAction(
    private val viewModel: ChatViewModel,
    private val groupId: Int,
    private val onOpenJoinRequests: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.removeJoinRequestNotices(groupId)
        onOpenJoinRequests()
    }
}
